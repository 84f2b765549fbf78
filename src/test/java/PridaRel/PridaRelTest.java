/*
 * Drives the MIDlet inside MicroEmulator's headless launcher and acts on it as a user would, by
 * calling its commandAction with screens and commands read from its private fields by reflection.
 * Outgoing SMS appear as "SMS " lines on standard output, which a wrapped System.out collects.
 * Tests wait for each one, strip the address head and version tail, and decrypt the middle with
 * Blowfish-CBC keyed from the master code. Before each test the "Telepat" record store is deleted,
 * and it is read back directly to check what the MIDlet saved. Helpers poll every 50 ms up to 100
 * times (about 5 s), because screen changes land after the call that causes them.
 */
package PridaRel;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host and acts on it as the user does. */
public class PridaRelTest {
	/**
	 * Static because the System.out wrapper installed once in recordSms feeds it across all test
	 * instances; Vector's synchronized methods let the printing side and the polling side share
	 * it.
	 */
	static final Vector<String> sent = new Vector<String>();
	PridaRel_2 midlet;
	Displayable screen; // the last screen shown that is not an alert
	/**
	 * Master code typed by activate and used by decrypt to build the key; a test that changes the
	 * code must update this before the next command() call.
	 */
	String code = "1234567890";

	@BeforeClass
	public static void recordSms() {
		// Only println(String) is overridden, so only messages printed through that overload are
		// captured; autoflush is on and every line is still echoed.
		System.setOut(new PrintStream(System.out, true) {
			public void println(String x) {
				if (x.startsWith("SMS "))
					sent.add(x);
				super.println(x);
			}
		});
	}

	@Before
	public void emptyStore() {
		// With "--rms file" the store lives under the user's home, so deleting it makes each test
		// see a first start.
		new File(System.getProperty("user.home"), ".microemulator/suite-null/Telepat.rs").delete();
		// Drops messages left over from an earlier test, so sms() only returns messages sent
		// during this one.
		sent.clear();
	}

	void start() throws Exception {
		// The previous instance is kept so the loop waits for a new MIDlet, not the one an earlier
		// start() in the same test left behind.
		Object old = midlet;
		// Each call launches a fresh MIDlet from the system class loader, so the cast to
		// PridaRel_2 below refers to this test's class.
		Headless.main(new String[] { "--rms", "file", "--usesystemclassloader", "PridaRel.PridaRel_2" });
		// Ends once a new instance shows a screen, or after 100 × 50 ms; on timeout, screen may be
		// null or stale.
		for (int i = 0; i < 100 && (midlet == old || current() == null); i++) {
			Thread.sleep(50);
			if (MIDletBridge.getCurrentMIDlet() instanceof PridaRel_2)
				midlet = (PridaRel_2) MIDletBridge.getCurrentMIDlet();
		}
		screen = current();
	}

	/**
	 * Picks item 0 of the start list, types the master code and confirms, which leaves the main
	 * menu showing.
	 */
	void activate() throws Exception {
		start();
		select(0);
		fill(code);
		fire("okCommand");
	}

	Displayable current() {
		try {
			return Display.getDisplay(midlet).getCurrent();
		} catch (RuntimeException e) { // destroyed
			return null;
		}
	}

	Object field(String name) throws Exception {
		Field f = PridaRel_2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(midlet);
	}

	// Display.setCurrent is carried out later: wait for the screen to change
	void act(Command c) throws Exception {
		Displayable before = current();
		// The tracked screen is passed, not current(), so a command given while an alert shows
		// acts on the screen beneath it.
		midlet.commandAction(c, screen);
		// If the command does not change the screen, this waits the full 5 s.
		for (int i = 0; i < 100 && current() == before; i++)
			Thread.sleep(50);
		// Alerts are not tracked, so fill() after a validation alert rewrites the same form.
		if (!(current() instanceof Alert))
			screen = current();
	}

	void fire(String command) throws Exception {
		act((Command) field(command));
	}

	void select(int index) throws Exception {
		((List) screen).setSelectedIndex(index, true);
		// setSelectedIndex fires no command by itself; sending SELECT_COMMAND stands for pressing
		// select.
		act(List.SELECT_COMMAND);
	}

	void fill(String... values) {
		// Fills items from index 0 in order; the screen must be a Form whose leading items are
		// TextFields, otherwise the cast throws.
		for (int i = 0; i < values.length; i++)
			((TextField) ((Form) screen).get(i)).setString(values[i]);
	}

	String alert() throws Exception {
		for (int i = 0; i < 100 && !(current() instanceof Alert); i++)
			Thread.sleep(50);
		// Throws ClassCastException if no alert appears within about 5 s.
		return ((Alert) current()).getString();
	}

	String sms() throws Exception {
		for (int i = 0; i < 100 && sent.isEmpty(); i++)
			Thread.sleep(50);
		alert();
		// act kept the pre-command screen behind the alert, so it is reset here by hand.
		screen = (Displayable) field("mainMenu"); // the alert after a command returns there
		return sent.remove(0);
	}

	// the next SMS, checked for its head and tail: its clear text, decrypted with the master code's key
	String command(String head, String tail) throws Exception {
		String line = sms();
		assertTrue(line, line.startsWith(head) && line.endsWith(tail));
		return decrypt(line.substring(head.length(), line.length() - tail.length()));
	}

	String command(String receiver) throws Exception {
		return command("SMS sms://+" + receiver + ":5000 10#", "v=J1.1;");
	}

	String command() throws Exception {
		// Record 2 starts as 1, and receiver 1 uses this address, as smsReceiverChoice shows.
		return command("70000000011");
	}

	String decrypt(String text) throws Exception {
		BufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(new BlowfishEngine()));
		// For code 1234567890: 1234567890 × 31421 + 6927 = 38791357678617, and the key is these 14
		// ASCII digit bytes.
		c.init(false, new KeyParameter(String.valueOf(Long.parseLong(code) * 31421L + 6927L).getBytes()));
		byte[] in = Base64.decode(text), out = new byte[c.getOutputSize(in.length)];
		int n = c.processBytes(in, 0, in.length, out, 0);
		// doFinal returns the count of the last block's bytes after the padding is removed, so n
		// plus that count is the plaintext length.
		return new String(out, 0, n + c.doFinal(out, n));
	}

	String record(int n) throws Exception {
		// Opens the MIDlet's store without creating it; record ids start at 1.
		RecordStore rs = RecordStore.openRecordStore("Telepat", false);
		String s = new String(rs.getRecord(n));
		rs.closeRecordStore();
		return s;
	}

	@Test
	public void firstStartWritesRecordsAndRegistersInClear() throws Exception {
		start();
		assertSame(field("startList"), screen);
		// A first start writes four records: master code, SMS receiver, protection code and saved
		// phone.
		assertEquals("0 1 0 0", record(1) + " " + record(2) + " " + record(3) + " " + record(4));
		select(1);
		// Registration is sent in clear, so the whole line is compared as is.
		assertEquals("SMS sms://+70000000011:5000 10#reg;v=J1.1;", sms());
		assertTrue(alert().startsWith("Запрос на регистрацию успешно отправлен"));
	}

	@Test
	public void activationStoresTenDigitsAndSettingsChangeIt() throws Exception {
		start();
		select(0);
		// Nine digits are rejected: nothing is stored and the form stays open.
		fill("123456789");
		fire("okCommand");
		assertTrue(alert().startsWith("Некорректно введен мастер-код"));
		assertEquals("0", record(1));
		fill(code);
		fire("okCommand");
		assertEquals(code, record(1));
		assertSame(field("mainMenu"), screen);
		// Once a code is stored, a restart opens on the main menu, not the start list.
		start();
		assertSame(field("mainMenu"), screen);
		select(5);
		select(0);
		fire("backCommand");
		assertSame(field("optionsList"), screen);
		select(0);
		assertEquals("Смена мастер-кода", screen.getTitle());
		// Set before fill so that decrypt uses the new key for the balance request below.
		code = "2000000000";
		fill(code);
		fire("okCommand");
		assertEquals(code, record(1));
		select(0);
		select(0);
		assertEquals("balance;getmebalance;", command());
	}

	@Test
	public void balanceRequestIsEncrypted() throws Exception {
		activate();
		select(0);
		select(0);
		assertEquals("balance;getmebalance;", command());
		assertTrue(alert().startsWith("Команда успешно отправлена"));
	}

	@Test
	public void transfersToPhoneAndPurse() throws Exception {
		activate();
		select(1);
		select(0);
		select(1);
		fill("12345678", "10.5");
		fire("confirmCommand");
		assertEquals("Некорректно введен номер телефона", alert());
		fill("912345678", "abc");
		fire("confirmCommand");
		assertEquals("Некорректно введена сумма пополнения", alert());
		// None of the rejected inputs sent a message.
		assertTrue(sent.isEmpty());
		fill("912345678", "10.5");
		fire("confirmCommand");
		assertEquals("transferphone;curr:WMR;phone:912345678;amount:10.5;", command());

		select(1);
		select(1);
		select(2);
		// MicroEmulator's NUMERIC field refuses numbers above 2147483647: widen it for the 12-digit purse
		((TextField) ((Form) screen).get(0)).setConstraints(TextField.ANY);
		fill("12345678901", "5");
		fire("confirmCommand");
		assertEquals("Некорректно введен номер кошелька. Ожидается 12 цифр.", alert());
		fill("123456789012", "x");
		fire("confirmCommand");
		assertEquals("Некорректно введено значение перевода", alert());
		assertTrue(sent.isEmpty());
		fill("123456789012", "5");
		fire("confirmCommand");
		assertEquals("transferpurse;curr:WME;purse:123456789012;amount:5;", command());
	}

	@Test
	public void mobilePaymentKeepsThePhone() throws Exception {
		activate();
		String[] options = { "bee+m", "bee+r", "beeline-m", "beeline-r" };
		// Same operator, each of the four tariff options; the phone field is retyped every time.
		for (int i = 0; i < 4; i++) {
			select(2);
			select(1);
			select(i);
			select(1);
			fill("912345678", "100");
			fire("confirmCommand");
			assertEquals("fill;BEELINE;opt:" + options[i] + ";phone:912345678;curr:WMR;amount:100;", command());
		}
		// Record 4 keeps the last phone used, and after a restart the MTS form shows it in its
		// first field.
		assertEquals("912345678", record(4));
		start();
		select(2);
		select(0);
		select(0);
		assertEquals("912345678", ((TextField) ((Form) screen).get(0)).getString());
		// Both amounts are rejected, 5000 below is accepted, and no message is sent for the
		// rejected ones.
		for (String amount : new String[] { "99", "5001" }) {
			fill("912345678", amount);
			fire("confirmCommand");
			assertTrue(alert().startsWith("Некорректно введена сумма пополнения"));
		}
		assertTrue(sent.isEmpty());
		fill("912345678", "5000");
		fire("confirmCommand");
		assertEquals("fill;MTS;opt:;phone:912345678;curr:WMZ;amount:5000;", command());
	}

	@Test
	public void invoicesCreatePayAndRefuse() throws Exception {
		activate();
		select(3);
		select(0);
		select(0);
		fill("912345678", "7.5");
		fire("invoiceCommand");
		assertEquals("createinv;phone:912345678;curr:WMZ;amount:7.5;", command());
		select(3);
		select(1);
		fill("12345");
		fire("payCommand");
		assertEquals("payinv;12345;", command());
		select(3);
		select(2);
		fill("12345");
		fire("rejectCommand");
		assertEquals("cancelinv;12345;", command());
	}

	@Test
	public void cardTopUp() throws Exception {
		activate();
		select(4);
		fill("12", "123", "5");
		fire("confirmCommand");
		assertEquals("Некорректно задан номер WM-карты", alert());
		fill("123", "12", "5");
		fire("confirmCommand");
		assertTrue(alert().startsWith("Некорректно задан код авторизации"));
		assertTrue(sent.isEmpty());
		fill("123456", "1234567890", "15");
		fire("confirmCommand");
		assertEquals("paymer;num:123456;pin:1234567890;amount:15;", command());
	}

	@Test
	public void smsReceiverChoice() throws Exception {
		activate();
		// Receiver 2 first, then 1: record 2 stores the choice and the address becomes 70000000022
		// or 70000000011.
		for (int receiver = 2; receiver > 0; receiver--) {
			select(5);
			select(1);
			((ChoiceGroup) ((Form) screen).get(0)).setSelectedIndex(receiver - 1, true);
			fire("okCommand");
			assertEquals("" + receiver, record(2));
			fire("cancelCommand");
			select(0);
			select(0);
			assertEquals("balance;getmebalance;", command("700000000" + receiver + receiver));
		}
	}

	@Test
	public void protectionCode() throws Exception {
		activate();
		select(5);
		select(2);
		fill("12");
		fire("okCommand");
		assertTrue(alert().startsWith("Некорректно задан защитный код"));
		fill("4321");
		fire("okCommand");
		assertEquals("4321", record(3));
		start();
		// A non-zero record 3 makes a restart open the PIN form first.
		assertSame(field("pinForm"), screen);
		fill("1111");
		fire("okCommand");
		assertEquals("Неверный защитный код.", alert());
		fill("4321");
		fire("okCommand");
		assertSame(field("mainMenu"), screen);
		select(5);
		select(2);
		// Removing the PIN writes "0" back, so the next start skips the PIN form.
		fire("removePinCommand");
		assertEquals("0", record(3));
		start();
		assertSame(field("mainMenu"), screen);
	}

	@Test
	public void helpShowsTheScreensText() throws Exception {
		activate();
		select(0);
		fire("helpCommand");
		assertTrue(alert().startsWith("Выберите [Отправить запрос]"));
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		activate();
		fire("exitCommand");
		// After exit the bridge no longer reports this instance as the current MIDlet.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void resumeKeepsTheScreen() throws Exception {
		activate();
		select(1);
		// Calls the lifecycle methods directly; the sleep leaves time for any screen change, and
		// current() is checked rather than the tracked screen.
		midlet.pauseApp();
		midlet.startApp();
		Thread.sleep(500);
		assertSame(field("transferTypeList"), current());
	}

	@Test
	public void siemensPathSendsThroughDirectSmsSender() throws Exception {
		Field mode = PridaRel_2.class.getDeclaredField("protocolMode");
		mode.setAccessible(true);
		mode.set(null, 1);
		try {
			activate();
			select(0);
			select(0);
			assertEquals("balance;getmebalance;", command("SMS +70000000011 10#", "v=S1.1;"));
		} finally {
			// Sets the shared static back to 2, so later tests in the same JVM use the messaging
			// connection path again.
			mode.set(null, 2);
		}
	}
}
