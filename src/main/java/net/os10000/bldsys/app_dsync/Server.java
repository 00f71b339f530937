/*
 * Loads app_dsync.properties, then starts the GUI.
 */
package net.os10000.bldsys.app_dsync;

import net.os10000.bldsys.lib_properties.Properties;

public class Server {
    
  public static void main(final String[] args) {
  
    Properties.load("app_dsync.properties");
    GUI.run();
    
  }
  
}
