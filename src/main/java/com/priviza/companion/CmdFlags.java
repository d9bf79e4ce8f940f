/*
 * Mutable holder for what one message was parsed into: one boolean per recognized command or
 * message trait, plus a few target strings and a word count. It has no methods, and all fields are
 * package-private. Every field starts as false, null or 0, so any flag that is never set reads as
 * absent.
 */
package com.priviza.companion;

public final class CmdFlags {
        boolean eatCmd, giveFoodCmd, foodModeCmd, foodPrefCmd;
        boolean goToCmd, goHomeCmd, goSurfaceCmd;
        boolean sleepCmd, placeBlockCmd;
        boolean buildPortalCmd, lightPortalCmd, buildWitherCmd, equipCmd;
        boolean genderCmd, skinChangeCmd, nameChangeCmd, playerNameCmd;
        boolean clearAreaCmd, flattenCmd, scanCmd;
        boolean attitudeCmd, buildBlueprintCmd, resumeBuildCmd;
        boolean creativeOnCmd, creativeOffCmd;
        boolean takeItemCmd, swapItemCmd, autoGatherCmd, shearCmd, boneMealCmd;
        boolean potionCmd, leadCmd, fishCmd, cobwebCmd, useItemCmd, throwCmd;
        boolean tillCmd, findStructureCmd, buildBaseCmd, buildNamedBlueprintCmd, storeStuffCmd;
        /**
         * Blueprint name kept beside the command flags; null until assigned.
         */
        String namedBlueprintTarget;
        boolean storeAllCmd, grabFromChestCmd, renameStructureCmd, whereIsCmd, listBasesCmd, dropOnGroundCmd;
        boolean giveCmd, woodCmd, kitCmd, chestSearchCmd, haveWeCmd;
        int wordCount;
        /**
         * Message-level traits kept beside the command flags; like the rest, they start false.
         */
        boolean isQuestion, hasNegation, fromVoice, isNarration, isFirstPersonConditional, mentioned, isCommand, hasKeyword;
        boolean followCmd, stopCmd, stayCmd, bringCmd, killCmd;
        boolean pickupCmd, negatedPickup, harvestCmd, mineBlockCmd, craftCmd, nicknameCmd, returnCmd;

        // === CHEST / INVENTORY ===
        boolean putInChestCmd, organizeCmd, sortPlayerInvCmd;
        boolean summaryCmd, chestInfoCmd, listChestsCmd, whatCraftCmd, faqCmd;

        // === MISSION SYSTEM ===
        boolean missionCmd, cancelMissionCmd, missionStatusCmd;

        // ===GOAL SYSTEM ===
        boolean goalStartCmd, goalStatusCmd, goalSkipCmd, goalCancelCmd;
        
        // === VOICE/CHAT COMMANDS ===
        boolean describeChestCmd, smeltCmd, guardCmd, keepCmd, chestCmd, openChestCmd;
        boolean chestOwnershipCmd;
        boolean enchantCmd, brewCmd, sizeChangeCmd;
        
        // === WAYPOINT NAVIGATION ===
        boolean waypointCmd, saveWaypointCmd, goToWaypointCmd, listWaypointCmd, deleteWaypointCmd, queryWaypointCmd;
        
        // === API EXPOSURE ===
        boolean isTimeCmdNoAdmin;
        boolean kickApiCmd, banApiCmd;
        boolean tpsCmd, onlinePlayersCmd, serverStatusCmd, cheatAlertsCmd;
        boolean despawnItemsCmd, despawnMobsCmd;
        
        // === API TARGET STORAGE ===
        String apiTargetName, apiTargetReason;
        
        // === PRE-CHECKS ===
        boolean preFarmCheck;
        boolean preAnimalFarmCheck;
        boolean preMobFarmCheck;
        boolean preVillagerCheck;
        boolean prePetCareCheck;
        boolean preMusicCheck;
        boolean preFlattenCheck;
        
        /**
         * Null until assigned. The CommandUtils helpers take a text argument of the same name, and
         * their patterns match only lowercase letters.
         */
        String lower;
    }
