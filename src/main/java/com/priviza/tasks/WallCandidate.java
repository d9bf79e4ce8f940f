/*
 * Immutable pair of a class_2338 airPos and a class_2350 wallDir.
 */
package com.priviza.tasks;

import net.minecraft.class_2338;
import net.minecraft.class_2350;

record WallCandidate(class_2338 airPos, class_2350 wallDir) {}
