package com.galdalix.packagebuddy;

/**
 * Settings class for Package Buddy
 */
public class PBSettings {
}
