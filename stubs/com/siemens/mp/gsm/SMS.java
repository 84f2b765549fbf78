// Stand-in for the Siemens phone API, which no registry serves: the radio is a line on standard output.
package com.siemens.mp.gsm;

import java.io.IOException;

import com.siemens.mp.NotAllowedException;

public class SMS {
 public static void send(String number, String data) throws IOException, NotAllowedException {
  System.out.println("SMS " + number + " " + data);
 }
}
