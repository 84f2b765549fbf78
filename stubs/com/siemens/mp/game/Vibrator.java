// Stand-in for the Siemens phone API, which no registry serves: there is no motor here, so it does nothing.
package com.siemens.mp.game;

public class Vibrator {
 public static void triggerVibrator(int duration) {
 }
}
