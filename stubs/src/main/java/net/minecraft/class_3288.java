// Stand-in for one resource pack profile found by the pack manager.
package net.minecraft;

public record class_3288(String name) {}
