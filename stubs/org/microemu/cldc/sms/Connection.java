// Stand-in for the phone's SMS radio: MicroEmulator's Connector.open("sms://...") loads this class.
// send() writes each message as one line on standard output: "SMS <address> <text>".
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
 public javax.microedition.io.Connection open(String name) {
  return this;
 }

 /**
  * Ignores type; JSR 120 throws on an unknown one.
  */
 public Message newMessage(String type) {
  return new Text();
 }

 public void send(Message msg) {
  Text txt = (Text) msg;
  System.out.println("SMS " + txt.address + " " + txt.payload);
 }

 public void close() {
 }

 static class Text implements TextMessage {
  String address;
  String payload;

  public void setAddress(String addr) {
   address = addr;
  }

  public void setPayloadText(String data) {
   payload = data;
  }
 }
}
