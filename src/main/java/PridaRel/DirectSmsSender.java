/*
 * Sends one SMS on a background thread through the handset vendor's messaging API and reports the
 * outcome in a modal alert. The caller calls send, which stores the text and number in fields,
 * shows the waiting screen and starts a thread; run then reads those fields, sends the message and
 * replaces the screen with a success or error alert.
 */
package PridaRel;

import com.siemens.mp.NotAllowedException;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.gsm.SMS;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class DirectSmsSender implements Runnable {
 Display display;
 Displayable returnScreen;
 Displayable sendingScreen;
 String phoneNumber;
 String messageText;
 String successText;

 public DirectSmsSender(Display d, Displayable r, Displayable s, String succ) {
  display = d;
  returnScreen = r;
  sendingScreen = s;
  successText = succ;
 }

 /**
  * The waiting screen is shown before the thread starts, so the UI changes at once while the
  * blocking send runs off the calling thread.
  */
 public void send(String message, String number) {
  messageText = message;
  phoneNumber = number;
  display.setCurrent(sendingScreen);
  (new Thread(this)).start();
 }

 public void run() {
  Alert al = new Alert("GSM Keeper");
  // The alert stays until the user dismisses it, so every outcome must be acknowledged.
  al.setTimeout(Alert.FOREVER);

  try {
   // The number is expected without its leading plus, which is prepended here.
   SMS.send("+" + phoneNumber, messageText);
   Vibrator.triggerVibrator(150);

   al.setString(successText);
   display.setCurrent(al);
  } catch (NotAllowedException e) {
   al.setType(AlertType.ERROR);
   al.setString("\u0414\u043b\u044f \u0440\u0430\u0431\u043e\u0442\u044b \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b GSM Keeper \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 SMS-\u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439!");
   display.setCurrent(al);
  } catch (IOException | IllegalArgumentException e) {
   al.setType(AlertType.ERROR);
   al.setString("\u0421\u0435\u0442\u044c \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430, \u0438\u043b\u0438 \u0412\u044b \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u043b\u0438 \u0412\u0430\u0448 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0434\u043b\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 SMS-\u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439!");
   display.setCurrent(al);
  }
 }
}
