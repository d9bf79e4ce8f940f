// Stand-in for the game class net.minecraft.class_1916 (trade offer list): a plain list of offers.
package net.minecraft;

import java.util.ArrayList;

public class class_1916 extends ArrayList<class_1914> {
}
