package org.godotengine.godot;

/**
 * Stand-in for the Godot engine instance, which is not rebuilt here. GodotApp hands it to
 * onGodotForceQuit; nothing else is asked of it.
 */
public class Godot {
}
