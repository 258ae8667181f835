/* Stand-in for the Paper server API, used to build and try Aegis here; never shipped in the plugin jar. */
package org.bukkit.potion;

public enum PotionEffectType { JUMP_BOOST, LEVITATION }
