package com.priviza.tasks.systems;

import net.minecraft.class_2338;
import net.minecraft.class_2350;

/** Candidate position for wall torch placement — pairs an air block with the direction toward its wall. */
record WallCandidate(class_2338 airPos, class_2350 wallDir) {}
