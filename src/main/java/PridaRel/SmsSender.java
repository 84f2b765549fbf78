package PridaRel;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements CommandListener, Runnable {
 Display display;
 Displayable returnScreen;
 Displayable sendingScreen;
 String phoneNumber;
 String messageText;
 String successText;

 /**
  * commandAction treats this command as a request to go back to returnScreen.
  */
 Command okCommand = new Command("Ok", Command.BACK, 2);

 public SmsSender(Display d, Displayable r, Displayable s, String succ) {
  display = d;
  returnScreen = r;
  sendingScreen = s;
  successText = succ;
 }

 public void commandAction(Command c, Displayable s) {
  try {
   if (c == okCommand) {
    display.setCurrent(returnScreen);
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 public void send(String message, String number) {
  messageText = message;
  phoneNumber = number;
  display.setCurrent(sendingScreen);
  (new Thread(this)).start();
 }

 public void run() {
  MessageConnection conn = null;
  String addr;
  Alert al = new Alert("GSM Keeper");
  al.setTimeout(Alert.FOREVER);
  addr = "sms://" + "+" + phoneNumber + ":" + 5000;

  try {
   // send
   conn = (MessageConnection)Connector.open(addr);
   TextMessage txt = (TextMessage)conn.newMessage("text");
   // The message address reuses the string that opened the connection.
   txt.setAddress(addr);

   txt.setPayloadText(messageText);

   conn.send(txt);

   al.setString(successText);
   display.setCurrent(al);
  } catch (Exception e) {
   al.setType(AlertType.ERROR);
   al.setString("\u0414\u043b\u044f \u0440\u0430\u0431\u043e\u0442\u044b \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b GSM Keeper \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 SMS-\u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439, \u043a\u043e\u0442\u043e\u0440\u0430\u044f \u0443 \u0412\u0430\u0441 \u043d\u0435 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430!");
   display.setCurrent(al);
  }

  // This runs after both success and failure, so a connection opened before an exception is still
  // closed; conn stays null if the open itself failed.
  if (conn != null) {
   try {
    conn.close();
   } catch (IOException ioe) {
    ioe.printStackTrace();
   }
  }
 }
}
