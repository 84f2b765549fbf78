/*
 * A phone MIDlet that lets the user request a balance, transfer funds, pay for mobile service,
 * handle invoices and top up from a card by building semicolon-separated text commands and sending
 * them by SMS. createScreen builds screens lazily, clearForms drops them, and commandAction
 * dispatches on which screen raised a command. Choices made on earlier screens are carried in
 * string fields such as operatorName, currency and transferTarget until a form's confirm command
 * builds the final command. Settings persist in the "Telepat" record store: record 1 holds the
 * master code, 2 the SMS center choice, 3 the PIN and 4 the last phone number. startApp chooses
 * between first-start activation, the PIN screen and the main menu, and sendCommand encodes each
 * command with a key derived from the master code before passing it to an SMS sender.
 */
package PridaRel;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class PridaRel_2 extends MIDlet implements CommandListener {
	private Display display;
	/**
	 * Set at the end of the first startApp, so later calls, such as a resume after pauseApp, skip
	 * the startup checks and leave the current screen alone.
	 */
	private boolean started = false;

	private Form activationForm;
	private List startList;
	private List optionsList;
	private Form smsCenterForm;
	private Form pinForm;
	private Form newPinForm;
	private List balanceList;
	private List transferTypeList;
	private List mobileOperatorList;
	private List beelineList;
	private List currencyList;
	private Form paymerForm;
	private List invoiceList; // invoice options
	private Form payCancelForm; // invoice actions
	private Form mobileForm;
	private Form transferPhoneForm;
	private Form transferPurseForm;
	private Form invoiceForm; // CreateInvoiceForm
	private List pastMobileList; // payment purse choice
	private TextField masterCodeField; // ActivationForm
	private TextField purseNumberField; // TransferPurseForm
	private TextField purseAmountField;
	private TextField transferPhoneField; // TransferPhoneForm
	private TextField transferAmountField;
	/**
	 * Shared by the PIN entry form and the new-PIN form; it refers to the field of whichever of
	 * the two createScreen built last.
	 */
	private TextField pinField;
	private TextField paymerAmountField; // PaymerForm fields
	private TextField paymerAuthField;
	private TextField paymerCardField;
	private TextField mobilePhoneField; // MobileForm
	private TextField topUpAmountField;
	private TextField invoicePhoneField; // CreateInvoiceForm
	private TextField invoiceAmountField;
	private TextField invoiceCodeField; // PayCancelInvoiceForm
	private ChoiceGroup smsCenterChoice; // SMSCenterForm
	// menu commands
	private Command exitCommand = new Command("Выход", Command.EXIT, 1);
	private Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);
	private Command backCommand = new Command("Назад", Command.BACK, 1);
	private Command removePinCommand = new Command("Снять защиту", Command.OK,
			1);
	private Command okCommand = new Command("OK", Command.OK, 0);
	/**
	 * A separate object from okCommand with the same label, so commandAction can tell form
	 * confirmations (transfers, top-up, card) apart, by identity, from OK on the PIN, activation
	 * and SMS-center screens.
	 */
	private Command confirmCommand = new Command("OK", Command.OK, 0);
	private Command invoiceCommand = new Command("Выписать", Command.OK, 0);
	/**
	 * Labelled OK, but it is added only to the invoice form built for the "cancel" action, where
	 * it sends cancelinv.
	 */
	private Command rejectCommand = new Command("OK", Command.OK, 0);
	private Command payCommand = new Command("Оплатить", Command.OK, 0);
	private Command helpCommand = new Command("Помощь", Command.HELP, 1);

	/**
	 * Static fields are initialised when the class loads, before any instance field, so this
	 * starts as the primary number until chooseSmsCenter reads record 2.
	 */
	private String smsCenterNumber = smsCenterPrimary;
	/**
	 * Derived from the stored 10-digit code by loadMasterCode and used as the encoding key in
	 * sendCommand. An empty value means no activation has succeeded yet, which the activation
	 * form's Back handling checks.
	 */
	private String masterCode = "";
	private String operatorName = "";
	/**
	 * Set only from the four-item submenu for the second operator and reset to empty whenever an
	 * operator is picked, so fill commands for the other two operators carry "opt:;".
	 */
	private String paymentOption = "";
	/**
	 * Set from the currency list (WMZ, WMR, WME) or from the purse list for mobile payments (WMZ
	 * or WMR), and read when a command string is built.
	 */
	private String currency = "";
	/**
	 * Rebuilt on every send from the protocol mode and appVersion, e.g. "v=J1.1;" in mode 2.
	 */
	private String protocolSuffix = "";
	/**
	 * Empty until loadPinCode finds a stored value of two or more characters, and "0" after
	 * protection is removed. startApp asks for the PIN only when this holds at least three
	 * characters.
	 */
	private String pinCode = "";
	/**
	 * Prefill for the mobile phone field, loaded once at startup from record 4; a number saved
	 * during a session is offered only after the next launch.
	 */
	private String savedPhone = "";
	/**
	 * Either "pay" or "cancel". It must be set before createScreen("PayCancelInvoiceForm"), which
	 * reads it to choose the form's title and command.
	 */
	private String invoiceAction = "";
	/**
	 * Name of the form the currency list opens next. It is compared by reference with literals, so
	 * it must be assigned one of those same literals.
	 */
	private String transferTarget = "";
	/**
	 * Compared by reference in helpText; with any other value every help request returns the
	 * fallback text.
	 */
	private static String language = "rus";
	private static String smsCenterPrimary = "70000000011";
	private static String smsCenterSecondary = "70000000022";
	/**
	 * Placed at the front of every outgoing message, before the encoded command.
	 */
	private static String commandPrefix = "10#";
	private String appVersion = "1.1";
	/**
	 * A value of 1 selects DirectSmsSender with an "S" version tag; any other value selects
	 * SmsSender with "J". As set, the second path runs.
	 */
	private static int protocolMode = 2;
	private void logMessage(String comment, String code) {
	}

	/**
	 * Created fresh for each use and set back to null right after, so no codec state carries over
	 * between calls.
	 */
	LicenseCodec encoder;
	/**
	 * Reads record 1, which must be exactly 10 characters and parse as a long, passes that number
	 * to the codec's makeCode and keeps the result. A missing record reads as "0" and fails the
	 * length check; a parse failure or an empty result also gives false. Example: after the
	 * first-run reset record 1 is "0", so this returns false and startApp shows the start list.
	 */
	private boolean loadMasterCode() {
		try {
			long masterCodeVal;
			String codeString;
			codeString = readRecord(1);
			if (codeString.length() != 10) {
				return false;
			}
			// Parsing comes after the length check, so ten characters that are not all digits get
			// this far and end in the catch.
			masterCodeVal = Long.parseLong(codeString);
			encoder = new LicenseCodec();
			masterCode = encoder.makeCode(masterCodeVal);
			encoder = null;	
		} catch (Exception e) {
			return false;
		}
		if (masterCode.length() == 0)
			return false;
		return true;
	}	

	// определяем, является ли строка 10-разрядной
	private boolean isTenDigits(String digitString) {
		// Only the length is checked, so any ten characters pass, digits or not.
		if (digitString.length() == 10)
			return true;
		else
			return false;
	} // обрабатываем диапазон сумм от 100 до 5000

	/**
	 * Accepts whole numbers from 100 to 5000 inclusive. isNumeric screens the characters first;
	 * parseInt then rejects the separators isNumeric lets through. Example: "150.5" fails in the
	 * catch, "150" passes, "99" and "5001" fail the range test.
	 */
	private boolean isValidAmount(String amountString, boolean isPhoneAmount) {
		if (isNumeric(amountString)) {
			try {
				int amount = Integer.parseInt(amountString);
				if (amount >= 100 && amount <= 5000) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	} // защищаемся от всяких неадекватностей в написании чисел

	/**
	 * Checks each character against the allowed set, not how the characters are arranged, so
	 * "1.2.3" and "+-" pass while "" and "10 000" (with a space) fail. Amounts cleared by this
	 * check alone go into the SMS command unchanged.
	 */
	private boolean isNumeric(String amountString) {
		String availDigits = "-+0123456789.,";
		if (amountString.length() == 0)
			return false;
		for (int i = 0; i <= amountString.length() - 1; i++) {
			if (availDigits.indexOf(amountString.charAt(i)) == -1) {
				return false;
			}
		}
		return true;
	}

	// проверяем правильность телефона - корректные номера телефонов могут быть
	// такими 79261234567, 7496-270-XX-XX
	private boolean isValidPhone(String phoneString) {
		// A length test only: nine or more characters pass, whatever they are. The phone fields
		// are NUMERIC text fields, which limits what the user can type there.
		if (phoneString.length() < 9)
			return false;
		else
			return true;
	}

	/**
	 * Exactly twelve characters. The purse field is NUMERIC with a 12-character limit, so on that
	 * form this means the field is full.
	 */
	private boolean isValidPurse(String purseString) {
		if (purseString.length() != 12)
			return false;
		else
			return true;
	}
	/**
	 * Looks up the screen alias by reference against literals, which works because callers pass
	 * literals and Java interns identical literals. Aliases with no entry, such as "menu",
	 * "FirstStartmenu" and "SMSCenterForm", get "Помощь: " plus the alias, e.g. "Помощь: menu".
	 */
	private String helpText(String forWhat)
	{
		if (language == "rus")
		{
			if (forWhat == "newPINCodeForm") // emergency code (anti-kiddy)
				return "Защитный код (защита от детей) запрашивается каждый раз при запуске GSM Keeper. Для сброса защитного используйте команду [Снять защиту]";
			else if (forWhat == "MobileForm") // paying for mobile
				return "Введите номер мобильного телефона, например 79101234567 или 70951234567. "+
				"Введите сумму пополнения в рублях (не меньше 100 и не больше 5000 рублей). "+
				"Если Вы выбрали оплату с Z-кошелька, то списание средств будет произведено согласно сегодняшнему курсу RUR/USD ЦБ. "+
				"После этого выберите [Ок]. Через некоторое время Вы получите sms-оповещение от Финоры о завершении операции";
			else if (forWhat == "Balancemenu") // get status (actions on account status)
				return "Выберите [Отправить запрос]. Через некоторое время вы получите SMS-сообщение о балансе ваших кошельков в системе Финора";
			else if (forWhat == "Transfermenu") // wm-money transfers
				return "Выберите тип перевода";
			else if (forWhat == "Currencymenu") 
				return "Выберите тип WM-валюты";
			else if (forWhat == "Mobilemenu") 
				return "Выберите оператора мобильной связи";
			else if (forWhat == "PastMobilemenu") 
				return "Выберите кошелек платежа. Если Вы выбираете Z-кошелек, то платеж будет осуществлен по текущему курсу ЦБ.";
			else if (forWhat == "TransferPhoneForm") 
				return "Введите номер  телефона, например 79101234567 или 70951234567. Введите размер перевода, например '10.65'. После этого выберите [Ok]. Через некоторое время Вы получите sms-оповещение о завершении операции.";
			else if (forWhat == "ConfirmationForm") 
				return "Введите уникальный код подтверждения операции. Выберите [OK]. Через некоторое время Вы получите sms-оповещение от Финоры о завершении операции";			
			else if (forWhat == "Invoicemenu") // invoices
				return "Выберите тип операции по счетам";
			else if (forWhat == "CreateInvoiceForm") 
				return "Введите номер телефона, например 79101234567 или 70951234567. Введите сумму выписываемого счета, например '10.65'. После этого выберите [Ok]. Через некоторое время Вы получите sms-оповещение от Финоры об успешной выписке счета";
			else if (forWhat == "PayCancelInvoiceForm") 
				return "Введите уникальный код выписанного вам счета. После этого выберите [Оплатить] (или [Отказаться]). Через некоторое время Вы получите sms-оповещение от Финоры о завершении операции";
			else if (forWhat == "ActivationForm")
				return "Введите 10-значный мастер-код. ВНИМАНИЕ! После активации приложения Ваш телефон получает доступ к управлению электронными WM-кошельками, зарегистрированными в системе Finora. Не передавайте телефон третьим лицам после ввода мастер-кода";
			else if (forWhat == "WMCardForm") 
				return "Введите номер карты. Введите 16-значный код авторизации карты. Выберите [OK]. Через некоторое время система Финора произведет зачисление соответствующей суммы (номинал WM-карты) на кошелек соответствующего типа в системе Финора, после чего Вы получите sms-оповещение";
		}
		return "Помощь: " + forWhat; // just the screen alias
	}
	/**
	 * Opens the "Telepat" store, creating it if absent, and returns record recordNum as a string
	 * built with the platform's default encoding. Record IDs start at 1; a number above the record
	 * count, or any exception, gives "0" instead, which callers treat as the unset value.
	 */
	private String readRecord(int recordNum) {
		String str;
		try {
			// Открываем хранилище записей
			RecordStore rs = RecordStore.openRecordStore("Telepat", true);
			if (rs.getNumRecords() >= recordNum) {
				byte[] rec = rs.getRecord(recordNum);
				str = new String(rec);
			} else
				str = "0";
			rs.closeRecordStore();
			return str;
		} catch (Exception e) {
			str = "0";
			return str;
		}
	}
	/**
	 * Overwrites record rmsRecord when the store already holds at least that many records.
	 * Otherwise it appends, and the new record takes the next ID the store hands out rather than
	 * rmsRecord. The first-run branch of startApp writes records 1 to 4 in order so later calls
	 * land on the intended IDs. Returns false if any store call throws.
	 */
	private boolean writeRecord(String str, int rmsRecord)
			throws IllegalArgumentException {
		boolean success = false;
		String recordStoreName = "Telepat";
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					recordStoreName, true); // открываем (создаем) хранилище
			// записей
			byte[] rec = str.getBytes();
			if (recordStore.getNumRecords() < rmsRecord)
				recordStore.addRecord(rec, 0, rec.length);
			else
				recordStore.setRecord(rmsRecord, rec, 0, rec.length);
			recordStore.closeRecordStore();
			success = true;
		} catch (Exception e) {
			return success;
		}
		return success;
	}
	/**
	 * Drops the references to every lazily built list and form except mainMenu, so the next
	 * createScreen call rebuilds them with default field values and anything the user typed is
	 * lost. It is called before returning to the main menu or exiting.
	 */
	private void clearForms() {
		if (balanceList != null)
			balanceList = null;
		if (transferTypeList != null)
			transferTypeList = null;
		if (currencyList != null)
			currencyList = null;
		if (invoiceList != null)
			invoiceList = null;
		if (mobileOperatorList != null)
			mobileOperatorList = null;
		if (pastMobileList != null)
			pastMobileList = null;
		if (mobileForm != null)
			mobileForm = null;
		if (invoiceForm != null)
			invoiceForm = null;
		if (paymerForm != null)
			paymerForm = null;
		if (payCancelForm != null)
			payCancelForm = null;
		if (transferPurseForm != null)
			transferPurseForm = null;
		if (transferPhoneForm != null)
			transferPhoneForm = null;
		if (activationForm != null)
			activationForm = null;
		if (beelineList != null)
			beelineList = null;
		if (invoiceList != null)
			invoiceList = null;
		if (optionsList != null)
			optionsList = null;
		if (startList != null)
			startList = null;
		if (smsCenterForm != null)
			smsCenterForm = null;
		if (pinForm != null)
			pinForm = null;
		if (newPinForm != null)
			newPinForm = null;
	}
	/**
	 * Dispatches first on which screen s raised the command, compared by reference, then on the
	 * command. List screens report a choice through List.SELECT_COMMAND and the selected index;
	 * forms use the command objects. A cancel usually clears all screens and returns to the main
	 * menu. Any screen not matched reaches the last branch, which handles only Back.
	 */
	public void commandAction(Command c, Displayable s) {
		if (s == mainMenu) {
			if (c == exitCommand)
				exitApp();
			else if (c == List.SELECT_COMMAND) // chose main menu item
			{
				// Indices follow the append order in initMainMenu: 0 balance, 1 transfers, 2
				// mobile, 3 invoices, 4 card top-up, 5 settings. In each case createScreen must
				// run first because the target field is null until it is built.
				int selitem = mainMenu.getSelectedIndex();
				if (selitem == 0) // get ballance
				{
					createScreen("Balancemenu");
					display.setCurrent(balanceList);
				} else if (selitem == 1) // transfers
				{
					createScreen("Transfermenu");
					display.setCurrent(transferTypeList);
				} else if (selitem == 2) // pay mobile
				{
					createScreen("Mobilemenu");
					display.setCurrent(mobileOperatorList);
				} else if (selitem == 3) // invoices
				{
					createScreen("Invoicemenu");
					display.setCurrent(invoiceList);
				} else if (selitem == 4) // fill in
				{
					createScreen("PaymerForm");
					display.setCurrent(paymerForm);
				} else if (selitem == 5) // preferences
				{
					createScreen("Optionsmenu");
					display.setCurrent(optionsList);
				}
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("menu"));
			}
		} else if (s == startList) {
			if (c == List.SELECT_COMMAND) // first start menu actions
			{
				int selitem = startList.getSelectedIndex();
				if (selitem == 0) // activate
				{
					createScreen("ActivationForm");
					display.setCurrent(activationForm);
				} else if (selitem == 1) // register
				{
					// The registration request is the one command sendCommand sends without
					// encoding, since no master code exists yet when this screen is shown.
					sendCommand("reg;");
				}
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("FirstStartmenu"));
			} else {
				// startList carries only exitCommand besides the select action, so any other
				// command here means Exit.
				clearForms();
				exitApp();
			}
		} else if (s == transferTypeList) {
			if (c == List.SELECT_COMMAND) // chose transfer method
			{
				int selitem = transferTypeList.getSelectedIndex();
				if (selitem == 0) // phone
				{
					// Kept across the currency list, which reads it to decide which form to open.
					transferTarget = "TransferPhoneForm";
				} else if (selitem == 1) // wm purse
				{
					transferTarget = "TransferPurseForm";
				}
				createScreen("Currencymenu");
				// The currency list is shared with invoice creation, so its title is set again on
				// each path into it.
				currencyList.setTitle("Перевод средств");
				display.setCurrent(currencyList);
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("Transfermenu"));
			} else { // backCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == optionsList) {
			if (c == List.SELECT_COMMAND) {
				int selitem = optionsList.getSelectedIndex();
				if (selitem == 0) // смена мастер-кода
				{
					createScreen("ActivationForm");
					// Reuses the activation form. Its Back handler sees a non-empty masterCode and
					// returns to settings instead of the start list.
					activationForm.setTitle("Смена мастер-кода");
					display.setCurrent(activationForm);
				} else if (selitem == 1) // выбор SMS-приемника
				{
					// The SMS-center form is rebuilt on each visit, so its choice starts at index
					// 0 and moves to 1 only when the current number is the secondary one.
					createScreen("SMSCenterForm");
					if (smsCenterNumber.compareTo(smsCenterSecondary) == 0) // smsCenterSecondary
						smsCenterChoice.setSelectedIndex(1, true);
					display.setCurrent(smsCenterForm);
				} else if (selitem == 2) // установить защитный код
				{
					createScreen("newPINCodeForm");
					display.setCurrent(newPinForm);
				}
			} else { // backCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == pinForm) {
			if (c == okCommand) {
				// The entry must match the stored PIN exactly; a wrong entry shows an alert and
				// leaves the user on this form.
				if (pinField.getString().compareTo(pinCode) == 0) {
					display.setCurrent(mainMenu);
				} else {
					showMessage("Ошибка", "Неверный защитный код.");
				}
			} else { // exitCommand
				clearForms();
				exitApp();
			}
		} else if (s == newPinForm) {
			if (c == okCommand) {
				// security code must be at least three digits
				if (pinField.getString().length() < 3) {
					showMessage("Ошибка",
							"Некорректно задан защитный код. Требуется не менее 3 цифр.");
					return;
				}
				// The three-character minimum matches the startApp test that decides whether the
				// PIN form appears. The value goes to record 3 first and is then kept in memory
				// for this session.
				writeRecord(pinField.getString(), 3);
				pinCode = pinField.getString();
				display.setCurrent(optionsList);
			} else if (c == removePinCommand) {
				// "0" is shorter than the two characters loadPinCode needs, so after a restart
				// pinCode stays empty and no PIN is asked for; in this session "0" also fails the
				// three-character test.
				writeRecord("0", 3);
				pinCode = "0";
				pinField.setString("");
				display.setCurrent(optionsList);
			} else if (c == helpCommand)
				showMessage("Помощь", helpText("newPINCodeForm"));
			else { // cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == smsCenterForm) {
			if (c == okCommand) // выбираем СМС-центр
			{
				String newSMSCenter = "";
				if (smsCenterChoice.getSelectedIndex() == 0)
					newSMSCenter = "1";
				else
					newSMSCenter = "2";
				// Index 0 is stored as "1" and index 1 as "2". Record 2 must be written before
				// chooseSmsCenter, which reads the choice back from the store rather than from the
				// form.
				writeRecord(newSMSCenter, 2);
				chooseSmsCenter();
				display.setCurrent(optionsList);
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("SMSCenterForm"));
			} else if (c == backCommand) { // backCommand
				display.setCurrent(optionsList);
			} else { // cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == activationForm) 
		{
			if (c == backCommand) 
			{
				// An empty masterCode means the form was opened from the first-start list;
				// otherwise it was opened from settings, which is rebuilt and shown.
				if (masterCode.length() == 0) //from App launch screen
					display.setCurrent(startList);				
				else //back from modify master code 
				{
					clearForms();
					createScreen("Optionsmenu");
					display.setCurrent(optionsList);
				}
			} else if (c == helpCommand) 
			{
				showMessage("Помощь", helpText("ActivationForm"));
			} 
			else if (c == okCommand) 
			{
				if (masterCodeField.getString().length()!=10) //if we don't have valid code (let's check formatting only)
					showMessage("Ошибка", "Некорректно введен мастер-код. Зайдите на сайт www.finora.example для получения инструкций по активации мидлета");
				else
				{				
					// The code goes to record 1 first and loadMasterCode reads it back from there,
					// so the stored and derived values come from the same string. If derivation
					// fails, the new code stays in the store.
					writeRecord(masterCodeField.getString(), 1);
					if (!loadMasterCode())
						showMessage("Ошибка", "Ошибка сохранения мастер-кода. Пожалуйста, обратитесь к разработчикам по email support@finora.example для уточнения деталей");
					else //return to main form
					{
						clearForms();
						display.setCurrent(mainMenu);
					}	
				}			
			}
		} else if (s == balanceList) {
			if (c == List.SELECT_COMMAND) // balance request
			{
				int selitem = balanceList.getSelectedIndex();
				if (selitem == 0) // get ballance
				{
					// The list has a single item, so index 0 is the only request.
					sendCommand("balance;getmebalance;");
				}
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("Balancemenu"));
			} else { // backCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == beelineList) // выбор типа номера
		{
			if (c == List.SELECT_COMMAND) {
				int selitem = beelineList.getSelectedIndex();
				// The four choices map to the tags placed in the fill command's "opt:" field.
				if (selitem == 0) // Би+М
					paymentOption = "bee+m";
				else if (selitem == 1) // Би+р
					paymentOption = "bee+r";
				else if (selitem == 2) // БиЛайн-М
					paymentOption = "beeline-m";
				else if (selitem == 3) // БиЛайн-р
					paymentOption = "beeline-r";
				createScreen("PastMobilemenu");
				display.setCurrent(pastMobileList);
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("Transfermenu"));
			} else if (c == backCommand) { // backCommand
				createScreen("Mobilemenu");
				display.setCurrent(mobileOperatorList);
			} else { // cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == currencyList) 
		{
			if (c == List.SELECT_COMMAND) // chose wm-currency
			{
				int selitem = currencyList.getSelectedIndex();
				if (selitem == 0) // wmz
					currency = "WMZ";
				else if (selitem == 1) // wmr
					currency = "WMR";
				else if (selitem == 2) // wme
					currency = "WME";
				// update screens
				createScreen("TransferPhoneForm");
				// Each form is built only while its field is null, so values typed earlier survive
				// until clearForms. All three are built here, not only the target, so the titles
				// and label below can be set.
				createScreen("TransferPurseForm");
				createScreen("CreateInvoiceForm");
				// set titles
				transferPhoneForm.setTitle("Перевод " + currency + " на телефон");
				transferPurseForm.setTitle("Перевод " + currency + " на кошелек");
				// substring(2, 3) takes the third character of the code, e.g. "WMZ" gives "Z",
				// which completes the label that createScreen left starting with "-кошелек".
				purseNumberField
						.setLabel(currency.substring(2, 3)
								+ "-кошелек (только 12 цифр)");
				// Compared by reference with the literals set in the transfer and invoice menus.
				// The initial empty target matches none, which leaves the currency list showing.
				if (transferTarget == "TransferPhoneForm")
					display.setCurrent(transferPhoneForm);		
				else if (transferTarget == "TransferPurseForm")
					display.setCurrent(transferPurseForm);	
				else if (transferTarget == "CreateInvoiceForm")
					display.setCurrent(invoiceForm); // invoice
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("Currencymenu"));
			} else if (c == backCommand) // backCommand
			{
				createScreen("Currencymenu");
				display.setCurrent(currencyList);
			} else { // cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == transferPhoneForm) {
			if (c == confirmCommand) // confirm transfer to phone
			{
				// The amount is checked only for allowed characters, then the phone for length.
				// With WMR and 10.65 the command reads
				// "transferphone;curr:WMR;phone:<number>;amount:10.65;".
				if (isNumeric(transferAmountField.getString())) {
					if (isValidPhone(transferPhoneField.getString()))// transfer
					// valid 
					// phone 
					// number
						sendCommand("transferphone;curr:" + currency + ";"
								+ "phone:" + transferPhoneField.getString()
								+ ";" + "amount:"
								+ transferAmountField.getString() + ";");
					else
						// invalid phone number
						showMessage("Ошибка",
								"Некорректно введен номер телефона");
				} else
					// wrong amount
					showMessage("Ошибка",
							"Некорректно введена сумма пополнения");
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("TransferPhoneForm"));
			} else if (c == backCommand) // else if backCommand
			{
				createScreen("Currencymenu");
				display.setCurrent(currencyList);
			} else { // cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == transferPurseForm) // confirm transfer to wm-purse
		{
			if (c == confirmCommand) 
			{
				if (isNumeric(purseAmountField.getString())) 
				{
					// The 12-character rule is the only check on the purse. The command has the
					// shape "transferpurse;curr:...;purse:...;amount:...;".
					if (isValidPurse(purseNumberField.getString())) // transfer valid wm purse
						sendCommand("transferpurse;curr:"+currency+";"+"purse:"+purseNumberField.getString()+ ";"+"amount:"+purseAmountField.getString()+";");
					else
						showMessage("Ошибка", "Некорректно введен номер кошелька. Ожидается 12 цифр.");
				} else
					showMessage("Ошибка", "Некорректно введено значение перевода");
			} else if (c == helpCommand)
				showMessage("Помощь", helpText("TransferPhoneForm"));
			else if (c == backCommand) // else if backCommand
			{
				createScreen("Currencymenu");
				display.setCurrent(currencyList);
			} 
			else 
			{ //cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == mobileOperatorList) // fullfiling mobile operator
											// selection
		{
			if (c == List.SELECT_COMMAND) {
				int selitem = mobileOperatorList.getSelectedIndex();
				// Picking an operator clears paymentOption, so a tag left from an earlier visit to
				// the second operator's submenu is not carried into a later payment.
				if (selitem == 0) // мтс
				{
					operatorName = "MTS";
					paymentOption = "";
					createScreen("PastMobilemenu");
					display.setCurrent(pastMobileList);
				} else if (selitem == 1) // билайн (залезаем в подменю с
											// обозначением кода)
				{
					operatorName = "BEELINE";
					paymentOption = "";
					createScreen("Beelinemenu");
					display.setCurrent(beelineList);
				} else if (selitem == 2) // мегафон
				{
					operatorName = "MEGAFON";
					paymentOption = "";
					createScreen("PastMobilemenu");
					display.setCurrent(pastMobileList);
				}
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("Mobilemenu"));
			} else { // cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == pastMobileList) {
			if (c == List.SELECT_COMMAND) // selecting previously selected
			// options
			{
				int selitem = pastMobileList.getSelectedIndex();
				// This list has two items, so currency becomes WMZ or WMR. The mobile form is
				// built once, and only its title changes with the operator.
				if (selitem == 0) // american dollar
					currency = "WMZ";
				else if (selitem == 1) // russian ruble
					currency = "WMR";
				createScreen("MobileForm");
				if (operatorName == "MTS")
					mobileForm.setTitle("Оплата МТС");
				else if (operatorName == "BEELINE")
					mobileForm.setTitle("Оплата БиЛайн");
				else if (operatorName == "MEGAFON")
					mobileForm.setTitle("Оплата Мегафон");
				display.setCurrent(mobileForm);
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("PastMobilemenu"));
			} else if (c == backCommand) // backCommand
			{
				createScreen("Mobilemenu");
				display.setCurrent(mobileOperatorList);
			} else { // cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == mobileForm) // fullfiling mobile service form
		{
			if (c == confirmCommand) // paying mobile bill
			{
				// check for correct amount				
				if (isValidAmount(topUpAmountField.getString(), true)) {
					// check for correct phone
					if (isValidPhone(mobilePhoneField.getString())) {
						// The phone is stored in record 4 before sending, whatever the outcome of
						// the send, so it can prefill the form at the next launch. An example
						// command is
						// "fill;<operator>;opt:bee+m;phone:<number>;curr:WMR;amount:500;".
						writeRecord(mobilePhoneField.getString(), 4);
						sendCommand("fill;" + operatorName + ";" + "opt:"
								+ paymentOption + ";" + "phone:"
								+ mobilePhoneField.getString() + ";"
								+ "curr:" + currency + ";" + "amount:"
								+ topUpAmountField.getString() + ";");
					} else
						// phone is invalid
						showMessage("Помощь",
								"Некорректно введен номер телефона");
				} else
					// wrong amount
					showMessage(
							"Ошибка",
							"Некорректно введена сумма пополнения. Введите целое число (сумму пополнения в рублях) в диапазоне от 100 до 5000 рублей");
			} else if (c == backCommand) // backCommand
			{
				createScreen("PastMobilemenu");
				display.setCurrent(pastMobileList);
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("MobileForm"));
			} else { // cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == invoiceList) { // выбираем операцию со счетами
			if (c == List.SELECT_COMMAND) {
				int selitem = invoiceList.getSelectedIndex();
				if (selitem == 0) { // выписка счета
					createScreen("Currencymenu");
					currencyList.setTitle("Выписка счета");
					display.setCurrent(currencyList);
					// Assigned after the currency list is shown; it is read only when a currency
					// is picked, after this handler returns.
					transferTarget = "CreateInvoiceForm";
				} else if (selitem == 1) // оплата счета
				{
					// Must be set before createScreen, which takes the form's title and command
					// from it.
					invoiceAction = "pay";
					createScreen("PayCancelInvoiceForm");
					display.setCurrent(payCancelForm);
				} else if (selitem == 2) // отказ от оплаты счета
				{
					invoiceAction = "cancel";
					createScreen("PayCancelInvoiceForm");
					display.setCurrent(payCancelForm);
				}
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("Invoicemenu"));
			} else { // cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == invoiceForm) { // CreateInvoiceForm
			if (c == invoiceCommand) // invoice procedure
			{
				if (isNumeric(invoiceAmountField.getString())) {
					if (isValidPhone(invoicePhoneField.getString()))
						sendCommand("createinv;" + "phone:"
								+ invoicePhoneField.getString() + ";"
								+ "curr:" + currency + ";" + "amount:"
								+ invoiceAmountField.getString() + ";");
					else
						// invalid phone number
						showMessage("Ошибка",
								"Некорректно введен номер телефона");
				} else
					// wrong amount
					showMessage("Ошибка",
							"Некорректно введена сумма пополнения");
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("CreateInvoiceForm"));
			} else if (c == backCommand) // backCommand
			{
				createScreen("Currencymenu");
				display.setCurrent(currencyList);
			} else { // cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == payCancelForm) // invoice payment procedure
		{
			if (c == payCommand) 
			{ //pay invoice
				// The code is sent as typed, with no length check; an empty field gives
				// "payinv;;".
				sendCommand("payinv;" + invoiceCodeField.getString() + ";");
			} 
			else if (c == rejectCommand) 
			{
				sendCommand("cancelinv;" + invoiceCodeField.getString() + ";");
			} else if (c == helpCommand) 
			{
				showMessage("Помощь", helpText("PayCancelInvoiceForm"));
			} else 
			{
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (s == paymerForm) // filling-in WM card
		{
			if (c == confirmCommand) 
			{
				// Проверка  номера карты, реквизитов авторизации и
				// суммы пополнения
				if (paymerCardField.getString().length() > 2) {
					// The card number and authorization code each need only more than two
					// characters, and the amount goes through isNumeric. The command has the shape
					// "paymer;num:...;pin:...;amount:...;".
					if (paymerAuthField.getString().length() > 2) {
						if (isNumeric(paymerAmountField.getString()))
						{
							sendCommand("paymer;num:"+paymerCardField.getString()+";"+"pin:"+paymerAuthField.getString()+";"+"amount:"+paymerAmountField.getString()+";");
						} else
							showMessage("Помощь",
									"Некорректно введена сумма пополнения");
					} else
						// invalid authorization code
						showMessage("Ошибка",
								"Некорректно задан код авторизации WM-карты (ожидается 16 цифр)");
				} else
					showMessage("Ошибка", "Некорректно задан номер WM-карты");
			} else if (c == helpCommand) {
				showMessage("Помощь", helpText("WMCardForm"));
			} else { // cancelCommand
				clearForms();
				display.setCurrent(mainMenu);
			}
		} else if (c == backCommand) {
			clearForms();
			display.setCurrent(mainMenu);
		}
	}

	public void pauseApp() {
	}

	/**
	 * Ends the MIDlet through notifyDestroyed whatever the value of unconditional.
	 */
	public void destroyApp(boolean unconditional) {
		exitApp();
	}

	private void exitApp() {
		notifyDestroyed();
	}
	/**
	 * Values shorter than nine characters, including the "0" returned for an unset record, become
	 * "0" and then fail the length > 3 test, so savedPhone keeps its previous value. Only a stored
	 * number of nine or more characters is adopted.
	 */
	private void loadSavedPhone() {
		String storedPhone = readRecord(4);
		if (!isValidPhone(storedPhone))
			storedPhone = "0";
		if (storedPhone.length() > 3)
			savedPhone = storedPhone;
	} 	
	/**
	 * One-character values, such as the reset "0", are ignored and leave pinCode empty.
	 */
	private void loadPinCode() {
		String storedPIN = readRecord(3);
		if (storedPIN.length() > 1) {
			pinCode = storedPIN;
		}
	} 	
	/**
	 * Only a stored "2" selects the secondary number; "1", the "0" returned for a missing record,
	 * or anything else selects the primary.
	 */
	private void chooseSmsCenter() {
		if (readRecord(2).compareTo("2") == 0)
			smsCenterNumber = smsCenterSecondary;
		else
			smsCenterNumber = smsCenterPrimary;
	} 	
	private List mainMenu;
	/**
	 * Gets the Display and builds the main menu once; the null checks make later calls do nothing.
	 * The order of the appended items sets the indices commandAction relies on.
	 */
	private void initMainMenu() {
		if (display == null) {
			display = Display.getDisplay(this);
			if (mainMenu == null) {
				mainMenu = new List("GSM Keeper", Choice.IMPLICIT);
				mainMenu.append("Мой баланс", null);
				mainMenu.append("Перевод средств", null);
				mainMenu.append("Оплата мобильного", null);
				mainMenu.append("Счета", null);
				mainMenu.append("Пополнение", null);
				mainMenu.append("Настройки", null);
				mainMenu.addCommand(exitCommand);
				mainMenu.setCommandListener(this);
			}
		}
	}
	/**
	 * Builds the named screen only while its field is null, so a built screen keeps its field
	 * values until clearForms. Names are matched by reference against literals. The invoice
	 * pay/cancel form and the SMS-center form are rebuilt on every call. A name whose screen
	 * already exists fails every other test and does nothing.
	 */
	private void createScreen(String screenName) {
		if ((screenName == "Balancemenu") && (balanceList == null)) {
			// balanceList
			balanceList = new List("Состояние счета", Choice.IMPLICIT);
			balanceList.append("Отправить запрос", null);
			balanceList.addCommand(cancelCommand);
			balanceList.addCommand(helpCommand);
			balanceList.setCommandListener(this);
		} else if ((screenName == "Transfermenu") && (transferTypeList == null)) {
			transferTypeList = new List("Тип перевода", Choice.IMPLICIT);
			transferTypeList.append("На телефон", null);
			transferTypeList.append("На WM-кошелек", null);
			transferTypeList.addCommand(cancelCommand);
			transferTypeList.addCommand(helpCommand);
			transferTypeList.setCommandListener(this);
		} else if ((screenName == "Currencymenu") && (currencyList == null)) {
			currencyList = new List("Перевод средств", Choice.IMPLICIT);

			currencyList.append("WMZ", null);
			currencyList.append("WMR", null);
			currencyList.append("WME", null);
			currencyList.addCommand(cancelCommand);
			currencyList.addCommand(helpCommand);
			currencyList.setCommandListener(this);
		} else if ((screenName == "Mobilemenu") && (mobileOperatorList == null)) {
			mobileOperatorList = new List("Оплата мобильного",
					Choice.IMPLICIT);
			mobileOperatorList.append("МТС", null);
			mobileOperatorList.append("БиЛайн", null);
			mobileOperatorList.append("Мегафон", null);
			mobileOperatorList.addCommand(cancelCommand);
			mobileOperatorList.addCommand(helpCommand);
			mobileOperatorList.setCommandListener(this);
		} else if ((screenName == "PastMobilemenu") && (pastMobileList == null)) {
			pastMobileList = new List("Выбор кошелька платежа",
					Choice.IMPLICIT);
			pastMobileList.append("Платить с Z-кошелька", null);
			pastMobileList.append("Платить с R-кошелька", null);
			pastMobileList.addCommand(cancelCommand);
			pastMobileList.addCommand(backCommand);
			pastMobileList.addCommand(helpCommand);
			pastMobileList.setCommandListener(this);
		} else if ((screenName == "Invoicemenu") && (invoiceList == null)) {
			invoiceList = new List("Счета", Choice.IMPLICIT);
			invoiceList.append("Выписать", null);
			invoiceList.append("Оплатить", null);
			invoiceList.append("Отказаться", null);
			invoiceList.addCommand(cancelCommand);
			invoiceList.addCommand(helpCommand);
			invoiceList.setCommandListener(this);
		} else if ((screenName == "Beelinemenu") && (beelineList == null)) {
			beelineList = new List("Тип номера БиЛайн", Choice.IMPLICIT);
			beelineList.append("Би+ Москва", null);
			beelineList.append("Би+ регионы", null);
			beelineList.append("БиЛайн Москва", null);
			beelineList.append("БиЛайн регионы", null);
			beelineList.addCommand(cancelCommand);
			beelineList.addCommand(backCommand);
			beelineList.setCommandListener(this);
		} else if ((screenName == "ActivationForm")
				&& (activationForm == null)) {
			activationForm = new Form("Активация GSM Keeper");
			// The ten-character NUMERIC limit matches the exact length required on OK.
			masterCodeField = new TextField("Мастер-код:", "", 10,
					TextField.NUMERIC);
			activationForm.addCommand(okCommand);
			activationForm.addCommand(backCommand);
			activationForm.addCommand(helpCommand);
			activationForm.append(masterCodeField);
			activationForm.setCommandListener(this);
		} else if ((screenName == "TransferPhoneForm")
				&& (transferPhoneForm == null)) {
			transferPhoneForm = new Form("Перевод на телефон");
			transferPhoneField = new TextField("Телефон:", "", 11,
					TextField.NUMERIC);
			transferAmountField = new TextField("Cумма:", "0.00", 8,
					TextField.ANY);
			transferPhoneForm.addCommand(backCommand);
			transferPhoneForm.addCommand(cancelCommand);
			transferPhoneForm.addCommand(confirmCommand);
			transferPhoneForm.addCommand(helpCommand);
			transferPhoneForm.append(transferPhoneField);
			transferPhoneForm.append(transferAmountField);
			transferPhoneForm.setCommandListener(this);
		} else if ((screenName == "TransferPurseForm")
				&& (transferPurseForm == null)) {
			transferPurseForm = new Form("Перевод на WM-кошелек");
			// The label starts with "-кошелек"; the currency handler adds the currency letter in
			// front once it is known.
			purseNumberField = new TextField(
					"-кошелек (только цифры):", "", 12,
					TextField.NUMERIC);
			purseAmountField = new TextField("Сумма:", "0.00", 8,
					TextField.ANY);
			transferPurseForm.addCommand(backCommand);
			transferPurseForm.addCommand(cancelCommand);
			transferPurseForm.addCommand(confirmCommand);
			transferPurseForm.addCommand(helpCommand);
			transferPurseForm.append(purseNumberField);
			transferPurseForm.append(purseAmountField);
			transferPurseForm.setCommandListener(this);
		} else if ((screenName == "MobileForm") && (mobileForm == null)) {
			mobileForm = new Form("Оплата мобильного");
			mobilePhoneField = new TextField("Телефон:", "", 15,
					TextField.NUMERIC);
			// Four characters allow up to 9999; the 100 to 5000 range is enforced by isValidAmount
			// on confirm.
			topUpAmountField = new TextField("Сумма:", "100", 4,
					TextField.NUMERIC);
			mobileForm.addCommand(cancelCommand);
			mobileForm.addCommand(backCommand);
			mobileForm.addCommand(confirmCommand);
			mobileForm.addCommand(helpCommand);
			mobileForm.append(mobilePhoneField);
			mobileForm.append(topUpAmountField);
			// Prefilled only when the number loaded at startup is longer than three characters.
			if (savedPhone.length() > 3)
				mobilePhoneField.setString(savedPhone);
			mobileForm.setCommandListener(this);
		} else if ((screenName == "CreateInvoiceForm")
				&& (invoiceForm == null)) {
			invoiceForm = new Form("Выписка счета");
			invoicePhoneField = new TextField("Телефон",
					"", 11, TextField.NUMERIC);
			invoiceAmountField = new TextField("Сумма:",
					"0.00", 8, TextField.ANY);
			invoiceForm.addCommand(cancelCommand);
			invoiceForm.addCommand(backCommand);
			invoiceForm.addCommand(helpCommand);
			invoiceForm.addCommand(invoiceCommand);
			invoiceForm.append(invoicePhoneField);
			invoiceForm.append(invoiceAmountField);
			invoiceForm.setCommandListener(this);
		} else if (screenName == "PayCancelInvoiceForm")
		{
			// rebuilt every time, the command depends on the chosen action
			if (payCancelForm != null)
				payCancelForm = null;
			// Compared by reference with the literal set in commandAction; any other value,
			// including "cancel", builds the refusal variant.
			if (invoiceAction == "pay") {
				payCancelForm = new Form("Оплата счета");
				payCancelForm.addCommand(payCommand);
			} else {
				payCancelForm = new Form("Отказ от оплаты");
				payCancelForm.addCommand(rejectCommand);
			}
			invoiceCodeField = new TextField("Уникальный код:", "", 10,
					TextField.NUMERIC);
			payCancelForm.addCommand(cancelCommand);
			payCancelForm.addCommand(helpCommand);
			payCancelForm.append(invoiceCodeField);
			payCancelForm.setCommandListener(this);
		} else if ((screenName == "PaymerForm") && (paymerForm == null)) {
			paymerForm = new Form("Пополнение с WM-карты");
			paymerCardField = new TextField("Номер карты",
					"", 10, TextField.NUMERIC);
			paymerAuthField = new TextField(
					"Код авторизации", "", 20, TextField.NUMERIC);
			paymerAmountField = new TextField("Сумма", "",
					16, TextField.ANY);
			paymerForm.append(paymerCardField);
			paymerForm.append(paymerAuthField);
			paymerForm.append(paymerAmountField);
			paymerForm.addCommand(cancelCommand);
			paymerForm.addCommand(helpCommand);
			paymerForm.addCommand(confirmCommand);
			paymerAmountField.setString("0.00");
			paymerForm.setCommandListener(this);
		} else if ((screenName == "FirstStartmenu") && (startList == null)) {
			startList = new List("GSM Keeper", Choice.IMPLICIT);
			startList.append("Активация приложения", null);
			startList.append("Регистрация", null);
			startList.addCommand(exitCommand);
			startList.setCommandListener(this);
		} else if ((screenName == "Optionsmenu") && (optionsList == null)) {
			optionsList = new List("GSM Keeper", Choice.IMPLICIT);
			optionsList.append("Смена мастер-кода", null);
			optionsList.append("SMS-приемник", null);
			optionsList.append("Защита", null);
			optionsList.addCommand(cancelCommand);
			optionsList.setCommandListener(this);
		} else if (screenName == "SMSCenterForm") {
			// Index 0 is stored as "1", the primary number, and index 1 as "2", the secondary.
			String[] centers = { 
				"МТС", "МЕГАФОН-МОСКВА",
			};
			smsCenterForm = new Form("SMS-приемник");
			smsCenterChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE,
					centers, null);
			smsCenterForm.append(smsCenterChoice);
			smsCenterForm.addCommand(okCommand);
			smsCenterForm.addCommand(cancelCommand);
			smsCenterForm.addCommand(backCommand);
			smsCenterForm.setCommandListener(this);
		} else if ((screenName == "PINCodeForm") && (pinForm == null)) {
			pinForm = new Form("Защитный код");
			pinField = new TextField("Защитный код:", "", 10,
					TextField.NUMERIC);
			pinForm.append(pinField);
			pinForm.addCommand(okCommand);
			pinForm.addCommand(exitCommand);
			pinForm.setCommandListener(this);
		} else if ((screenName == "newPINCodeForm") && (newPinForm == null)) {
			newPinForm = new Form("GSM Keeper");
			// Replaces pinField, so from here on the field belongs to the new-PIN form; the PIN
			// entry form is created only in startApp, before settings can be reached.
			pinField = new TextField("Защитный код:", "", 10,
					TextField.NUMERIC);
			// The stored PIN is offered for editing only if it is longer than one character, so
			// the reset "0" is not shown.
			if (pinCode.length() > 1) {
				pinField.setString(pinCode);
			}
			newPinForm.append(pinField);
			newPinForm.addCommand(okCommand);
			newPinForm.addCommand(removePinCommand);
			newPinForm.addCommand(helpCommand);
			newPinForm.addCommand(cancelCommand);
			newPinForm.setCommandListener(this);
		}
	}
	/**
	 * Runs on launch and again on each resume. The display is set up once, and the started flag
	 * skips the rest after the first run. If a master code can be loaded, it restores the SMS
	 * center, PIN and saved phone, then shows the PIN form when a PIN of three or more characters
	 * is stored, otherwise the main menu. If not, it writes defaults to records 1 to 4 in order
	 * and shows the first-start list.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (display == null) 
		{
			initMainMenu();
		}

		if (started)
			return;
		if (loadMasterCode()) 
		{
			// -----------------идем дальше, мастер-код найден
			chooseSmsCenter();
			loadPinCode();
			loadSavedPhone();
			if (pinCode.length() >= 3) 
			{
				// our pin code is okay
				createScreen("PINCodeForm");
				display.setCurrent(pinForm);
			} 
			else
				display.setCurrent(mainMenu);
		} 
		else 
		{
			writeRecord("0", 1);
			writeRecord("1", 2);
			writeRecord("0", 3);
			writeRecord("0", 4);
			createScreen("FirstStartmenu");
			display.setCurrent(startList);
		}
		started = true;
	}
	// method showAlert
	private void showAlert(String title, String str, Displayable next) {
		// Create an Alert object
		Alert alert = new Alert(title);
		// Add some text to the alert
		alert.setString(str);
		// Set the alert timeout to FOREVER
		alert.setTimeout(Alert.FOREVER);
		// With no next screen, the alert is shown until dismissed, and then the screen that was
		// current before it returns, which keeps the user on the form after an error message.
		if (next != null) {
			display.setCurrent (alert,next);// Switch display to the next 
			// Displayable after the alert is dismissed
			next.notify();
		} else
			display.setCurrent(alert);
	}
	/**
	 * Every message shown this way stays up until the user dismisses it, since the timeout is
	 * FOREVER.
	 */
	private void showMessage(String title, String str) {
		showAlert(title, str, null);
	}
	/**
	 * Picks the screen to return to and the confirmation text, encodes every command except "reg;"
	 * with the codec keyed by masterCode, and hands the result, with the prefix and version
	 * suffix, to an SMS sender. If encoding throws, an alert is shown and nothing is sent.
	 * Example: registration goes out as "10#reg;v=J1.1;".
	 */
	private void sendCommand(String command)
	{
		List targetScreen;
		String confirmationText;
		// A reference comparison; it matches because the start list passes the same literal.
		if (command == "reg;") {
			targetScreen = startList;
			confirmationText = "Запрос на регистрацию успешно отправлен. " +
				"Через некоторое время Вам перезвонит автооператор и сообщит 10-значный мастер-код, "+
				"приготовьте ручку и бумагу";
		} else {
			targetScreen = mainMenu;
			confirmationText = "Команда успешно отправлена, ждите sms-ответа от системы Finora";
			try
			{
				encoder = new LicenseCodec();
				encoder.key = masterCode;
				encoder.plainText = command;
				command = encoder.encrypt();
				encoder = null;	
			}
			catch (Exception e)
			{
				showMessage(
						"Помощь",
						"Ошибка кодирования сообщения! Пожалуйста, обратитесь к разработчикам - mobile@finora.example для уточнения деталей");						
				return;
			}
		}
		// protocolMode is 2, so the SmsSender path runs with the tag "v=J1.1;". Both senders
		// receive the display, the main menu, the screen to return to and the confirmation text.
		if (protocolMode == 1) {
			protocolSuffix = "v=S"+ appVersion+";";
			DirectSmsSender sms = new DirectSmsSender(display, mainMenu,
					targetScreen, confirmationText);
			sms.send(commandPrefix + command + protocolSuffix, smsCenterNumber);
		} else {
			protocolSuffix = "v=J"+ appVersion+";";
			SmsSender sms = new SmsSender(display, mainMenu, targetScreen,
					confirmationText);
			sms.send(commandPrefix + command + protocolSuffix, smsCenterNumber);
		}
	}
}
