/*
 * Drives a terminal device that has keys and an LCD. Key presses and unit commands become service
 * point calls: start an anonymous session, set or step a work profile, call or recall a visit, or
 * end the session. Each outcome goes back to the device as a "TERMINAL" command that carries text
 * plus five symbol bytes. Per-terminal state is kept on the Device itself under short keys: user
 * state, ticket, work profile id and index, the alt toggle and two scheduler timer ids. handleNext
 * runs the session check, then the profile check, before nextVisit or recallVisit, so a press on
 * an idle terminal first opens an anonymous session with a profile.
 */
package com.raltarel.qp.jiql.core.dm.handlers;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.connectors.dto.UserState;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.dto.WorkProfile;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceCommand;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KTHandler extends AbstractDeviceCommandEventHandler {

	private static final Logger log = LoggerFactory.getLogger(KTHandler.class);
	/**
	 * Event names matched in handleDeviceEvent; any other event name is ignored there.
	 */
	private static final String KEY = "KEY";
	private static final String SERVICEPOINT_AUTO_CLOSE = "SP_AUTO_CLOSE";
	private static final String RESET_SERVICEPOINT_AUTO_CLOSE_TIMER = "RESET_SERVICEPOINT_AUTO_CLOSE_TIMER";
	private static final String USER_SERVICE_POINT_SESSION_END = "USER_SERVICE_POINT_SESSION_END";
	/**
	 * Parameter key for the user name on auto-close events; handleServicePointAutoClose reads it
	 * back and resetAutoCloseTimer writes it.
	 */
	private static final String PRM_USER_NAME = "UN";
	/**
	 * Keys under which scheduler timer ids are kept in device state, so a reset can remove the
	 * pending timer before it schedules a new one.
	 */
	private static final String DISPLAY_TIMER = "DT";
	private static final String AUTO_CLOSE_TIMER = "ACT";
	/**
	 * Device state keys. STATE_ALT is present only while alt is toggled on, so handleKeyEvent
	 * tests its presence, not its value.
	 */
	private static final String STATE_ALT = "ALT";
	private static final String STATE_TICKET = "T";
	private static final String STATE_USER_STATE = "S";
	private static final String STATE_WORKPROFILE_ID = "WP_ID";
	private static final String STATE_WORKPROFILE_INDEX = "WP_IDX";
	/**
	 * These serve as step directions for handleStepWorkProfile and as boolean arguments to
	 * displayOnLCD, where UP lights the session LED and DOWN leaves the alt triangle off.
	 */
	private static final boolean UP = true;
	private static final boolean DOWN = false;

	@Override
	public Result handleUnitCommand(final Command command, final Unit unit)
			throws QException {
		// Only these two command names are handled here; any other goes to the superclass handler.
		switch (command.getCommand()) {
		case "VISIT_CALL":
			return handleVisitCall(command, unit);
		case USER_SERVICE_POINT_SESSION_END:
			return handleServicePointSessionEnd(command, unit);
		default:
			return super.handleUnitCommand(command, unit);
		}
	}

	private Result handleServicePointSessionEnd(final Command command,
			final Unit unit) throws QException {
		// The command's parameters are not read; success is returned once the clear command has
		// been sent.
		clearDisplay(getKTDeviceFromUnit(unit));
		return new QPResult(true, ResultType.SERIALIZED_JAVA);
	}

	private Result handleVisitCall(final Command command, final Unit unit)
			throws QException {
		Device kt = getKTDeviceFromUnit(unit);
		// The ticket is shown only for the three idle states. With no stored state, or any other
		// state, the call leaves the display unchanged.
		UserState state = (UserState) kt.getState(STATE_USER_STATE);
		if (state != null) {
			switch (state) {
			case INACTIVE:
			case IN_STORE_NEXT:
			case VISIT_NOT_CALLED:
				String ticketId = (String) command.getParameter("ticket");
				Integer workProfile = (Integer) kt.getState(STATE_WORKPROFILE_INDEX);
				// UP lights the session LED and DOWN keeps the alt triangle off; the profile index
				// comes from device state, not from the command.
				displayOnLCD(kt, UP, ticketId, workProfile, DOWN);
				break;
			default:
				break;
			}

		}
		return new QPResult(true, ResultType.SERIALIZED_JAVA);
	}

	@Override
	public void handleDeviceEvent(final DeviceEvent event, final Device device)
			throws QException {
		// Only key presses and auto-close events act; any other event name is dropped.
		switch (event.getEventName()) {
		case KEY:
			handleKeyEvent(event, device);
			break;
		case SERVICEPOINT_AUTO_CLOSE:
			handleServicePointAutoClose(event, device);
			break;
		default:
			break;
		}
	}

	public static final void handleServicePointAutoClose(
			final DeviceEvent event, final Device device) throws QException {
		String userName = (String) event.getParameter(PRM_USER_NAME);
		// A missing user name falls back to "anonymous", the same name the key handling and the
		// anonymous session in handleNext use.
		if (userName == null) {
			userName = "anonymous";
		}
		getServicePoint(device).endUserSession(device.getBranchId(), userName);
	}

	private void handleKeyEvent(final DeviceEvent event, final Device device)
			throws QException {
		// Every key press acts as the anonymous user; no user identity is taken from the event.
		String user = "anonymous";

		// Read before the switch so key 33 toggles from the old value and key 35 sees whether alt
		// was on when it was pressed.
		Boolean altStatus = device.getState(STATE_ALT) != null;
		Integer key = (Integer) event.getParameter("id");

		// Keys 1 to 5 fall through to one call with the key number as the profile. Unlisted keys
		// do nothing, but still clear alt and reset the auto-close timer below.
		switch (key) {
		case 1:
			// Set work profile 1
		case 2:
			// Set work profile 2
		case 3:
			// Set work profile 3
		case 4:
			// Set work profile 4
		case 5:
			// Set work profile 5
			handleSetWorkProfile(event, device, user, key);
			break;
		case 9:
			// Step work profile back
			handleStepWorkProfile(event, device, user, DOWN);

			break;
		case 10:
			// Step work profile forward
			handleStepWorkProfile(event, device, user, UP);
			break;
		case 31:
			// ServicePoint close
			handleServicePointClose(device, user);
			break;

		case 33:
			// Alt key
			device.setState(STATE_ALT, altStatus ? null : true);
			break;

		case 35:
			// Call ticket
			handleNext(event, device, altStatus, user);

			break;
		default:
			// All the other keys are no-ops
			break;

		}
		// Alt lasts for one key. Any key other than 33 clears it after being handled, so 33 then
		// 35 recalls, while 33, 1, 35 calls next.
		if (key != 33) {
			device.setState(STATE_ALT, null);
		}

		// Runs for every key, no-ops included, so any press postpones the automatic close.
		resetAutoCloseTimer(device, user);

	}

	public static final void handleNext(final DeviceEvent event,
			final Device device, final boolean alt, final String user)
			throws QException {
		// userState is read before the visit call and updated by the session and profile checks;
		// it later decides the session LED, while the state after the call decides the ticket.
		UserStatus userStatus = getServicePoint(device).getUserStatus();
		UserState userState = userStatus.getUserState();
		// A profile can only be set once a session exists, so the session check must come first.
		userState = verifyUserAndServicePointSessionStarted(device, userState);
		userState = verifyAndSetWorkProfile(device, userState);

		// With alt, the currently held visit is recalled; without alt, or with none held, the
		// next visit is called.
		if (alt && userStatus.getVisit() != null) {
			userStatus = getServicePoint(device)
					.recallVisit(device.getBranchId(),
							device.getUnit().getLogicId());
		} else {
			userStatus = getServicePoint(device).nextVisit(
					device.getBranchId(), device.getUnit().getLogicId());
		}
		// Idle states store ticket "0". The failure states keep whatever ticket was stored before,
		// and busy states store the current visit's ticket id.
		switch (userStatus.getUserState()) {
		case INACTIVE:
		case IN_STORE_NEXT:
		case VISIT_NOT_CALLED:
			device.setState(STATE_TICKET, "0");
			break;
		case NO_STARTED_USER_SESSION:
		case NO_STARTED_SERVICE_POINT_SESSION:
			// Something went really wrong here
			log.warn("Could not start an anonymous user/servicepoint session");
			break;
		case NO_PROFILE_SET:
			// Something went really wrong here
			log.warn("Could not set work profile");
			break;
		case CALLED:
		case SERVING:
		case WRAPUP:
			String ticketId = userStatus.getVisit().getTicketId();
			device.setState(STATE_TICKET, ticketId);
			break;
		default:
			// No other states can mean further actions are needed
			break;
		}
		// The post-call state is stored so handleVisitCall and handleStepWorkProfile can test it
		// later.
		device.setState(STATE_USER_STATE, userStatus.getUserState());
		// The LED stays dark only if the pre-call checks still left no session, for example when
		// startUserServicePointSession returned NO_STARTED_SERVICE_POINT_SESSION. The alt triangle
		// mirrors the alt flag.
		displayOnLCD(device,
				userState != UserState.NO_STARTED_USER_SESSION
						&& userState != UserState.NO_STARTED_SERVICE_POINT_SESSION,
				(String) device.getState(STATE_TICKET),
				(Integer) device.getState(STATE_WORKPROFILE_INDEX), alt);
		// Each call restarts the display-off countdown.
		resetDisplayOffTimer(device);
	}

	public static UserState verifyAndSetWorkProfile(final Device device,
			UserState userState) throws QException {
		// Acts only when no profile is set; otherwise the state is returned as passed in.
		if (userState.equals(UserState.NO_PROFILE_SET)) {
			Integer workProfileId = (Integer) device
					.getState(STATE_WORKPROFILE_ID);
			Integer workProfileIndex = (Integer) device
					.getState(STATE_WORKPROFILE_INDEX);
			List<WorkProfile> workProfiles = null;
			// A stored id is reused. Without one, the anonymous user's profile is fetched; if that
			// call throws, the first profile of the branch is used instead.
			if (workProfileId == null) {
				try {
					workProfileId = getServicePoint(device).getWorkProfile(
							device.getBranchId(), "anonymous").getId();
				} catch (QException qe) {
					// No work profile for the anonymous user, fall back to the first one
					workProfiles = getServicePoint(device).getWorkProfiles(
							device.getBranchId());
					workProfileId = workProfiles.get(0).getId();
				}
			}
			if (workProfileIndex == null) {
				// The list fetched in the fallback is reused, so the branch's profiles are read at
				// most once here.
				if (workProfiles == null) {
					workProfiles = getServicePoint(device).getWorkProfiles(
							device.getBranchId());
				}
				// The index is the id's position in the branch list. If the id is not found, the
				// index stays null and is stored as null.
				for (int i = 0; i < workProfiles.size(); i++) {
					if (workProfileId.equals(workProfiles.get(i).getId())) {
						workProfileIndex = i;
						break;
					}
				}
			}
			// The state returned by setWorkProfile replaces the incoming one, so the caller sees
			// the state after the profile is set.
			userState = getServicePoint(device)
					.setWorkProfile(device.getBranchId(), "anonymous",
							workProfileId).getUserState();
			device.setState(STATE_WORKPROFILE_ID, workProfileId);
			device.setState(STATE_WORKPROFILE_INDEX, workProfileIndex);
		}
		return userState;
	}

	public static UserState verifyUserAndServicePointSessionStarted(
			final Device device, UserState userState) throws QException {
		// Both missing-session states are handled alike: one call opens a user and service point
		// session for "anonymous" on this unit.
		if (userState.equals(UserState.NO_STARTED_USER_SESSION)
				|| userState.equals(UserState.NO_STARTED_SERVICE_POINT_SESSION)) {
			// ServicePoint should be started if no user is logged in.
			UserStatus status = getServicePoint(device)
					.startUserServicePointSession(device.getBranchId(),
							device.getUnit().getLogicId(), "anonymous");
			userState = status.getUserState();
		}
		return userState;
	}

	public static final void handleServicePointClose(final Device device,
			final String user) throws QException {
		try {
			// On failure the error is logged and device state is left as it was, but the display
			// is still cleared below.
			UserStatus status = getServicePoint(device).endUserSession(
					device.getBranchId(), user);
			device.setState(STATE_USER_STATE, status.getUserState());
			// With both profile keys cleared, the next time a profile must be set
			// verifyAndSetWorkProfile looks it up afresh.
			device.setState(STATE_WORKPROFILE_ID, null);
			device.setState(STATE_WORKPROFILE_INDEX, null);
		} catch (QException e) {
			log.error(e.getMessage(), e);
		}
		clearDisplay(device);
	}

	public static final void clearDisplay(final Device device)
			throws QException {
		// Sends a short text prefix followed by the five unset symbol bytes; unlike displayOnLCD,
		// the info row carries no clock flag.
		byte[] bytes = buildInfoByteArray("D-".getBytes(), getCleanLCDArray());
		Object[][] info = { { bytes } };
		DeviceCommand command = new DeviceCommand(device.getId(),
				"TERMINAL");
		command.setParameter("info", info);
		device.sendCommand(command);
	}

	public static void displayOnLCD(final Device device,
			final boolean userSession, final String ticketId,
			Integer workProfileIndex, final boolean alt) throws QException {
		// A fresh array is built on each call. Each setter XORs one bit, so it must be applied
		// once: a second call would clear the bit again.
		Byte[] lcd = getCleanLCDArray();

		if (userSession) {
			lcdSetGreenLed(lcd);
		}

		if (alt) {
			lcdSetTriangleToLeft(lcd);
		}

		lcdSetColon(lcd);

		// This sets the whole fifth symbol byte to a single bit for the profile.
		lcdSetProfile(lcd, workProfileIndex);

		// AM/PM/ HH:MM
		String upper = "[HH][MM]";
		// No-op
		String middle = "    ";

		// Example: ticket "A012" becomes " 012", and an empty ticket becomes four blanks.
		String main = formatTicketNumber(ticketId);

		// LowerRightLeft D[P]
		workProfileIndex = workProfileIndex % 5 + 1;
		String lower = String.format("%-7S", workProfileIndex.toString());

		// The configured flag is passed through unchanged and is null when the unit has no such
		// setting.
		Boolean ampm = (Boolean)device.getUnit().getConfiguration().get("24HourClock");
		
		displayOnLCD(device, main, upper, middle, lower, lcd, ampm);
	}

	public static final void handleStepWorkProfile(final DeviceEvent event,
			final Device device, final String user, final boolean up)
			throws QException {
		// Profile changes are refused only while serving; a missing stored state counts as not
		// serving.
		if ((device.getState(STATE_USER_STATE) == null)
				|| !device.getState(STATE_USER_STATE)
						.equals(UserState.SERVING)) {
			Integer currentIndex = (Integer) device
					.getState(STATE_WORKPROFILE_INDEX);
			Integer currentWpId = (Integer) device
					.getState(STATE_WORKPROFILE_ID);
			// A missing or negative index is treated as 0, so the first step goes to index 1 or
			// -1.
			if (currentIndex == null || currentIndex < 0) {
				currentIndex = 0;
			}
			int index = up ? currentIndex + 1 : currentIndex - 1;

			// getWorkProfileId clamps only the id it returns, while the computed index is stored
			// as is. Because ids, not indexes, are compared, stepping past either end when the end
			// profile is already set does nothing.
			Integer wpId = getWorkProfileId(device, index);
			if (!Objects.equals(wpId, currentWpId)) {
				UserStatus status = getServicePoint(device).setWorkProfile(
						device.getBranchId(), user, wpId);
				device.setState(STATE_USER_STATE, status.getUserState());
				device.setState(STATE_WORKPROFILE_ID, wpId);
				device.setState(STATE_WORKPROFILE_INDEX, index);
				// Redraws with an empty ticket, which formatTicketNumber turns into four blanks.
				displayOnLCD(device, true, "", index, false);
			}
		}
	}

	public static final void handleSetWorkProfile(final DeviceEvent event,
			final Device device, final String user, final int profile)
			throws QException {
		// The key number 1..5 becomes a 0-based index capped at the last profile: with three
		// profiles, key 5 gives index 2.
		int index = Math.min(profile - 1, getServicePoint(device)
				.getWorkProfiles(device.getBranchId()).size() - 1);
		Integer currentIndex = (Integer) device
				.getState(STATE_WORKPROFILE_INDEX);
		// Indexes are compared, so pressing the key of the profile already stored does nothing.
		if (currentIndex == null || currentIndex != index) {
			// A key above the number of profiles gets the last profile's id, and its clamped
			// index is stored.
			Integer wpId = getWorkProfileId(device, index);
			UserStatus status = getServicePoint(device).setWorkProfile(
					device.getBranchId(), user, wpId);
			device.setState(STATE_USER_STATE, status.getUserState());
			device.setState(STATE_WORKPROFILE_ID, wpId);
			device.setState(STATE_WORKPROFILE_INDEX, index);
			displayOnLCD(device, true, "", index, false);
		}
	}

	public static Integer getWorkProfileId(final Device device,
			final int workProfileIndex) throws QException {
		// An out-of-range index maps to the nearest end: with four profiles, 7 gives the id at
		// position 3 and -1 gives the id at position 0.
		List<WorkProfile> workProfiles = getServicePoint(device)
				.getWorkProfiles(device.getBranchId());
		// Clamp index
		if (workProfileIndex > workProfiles.size() - 1) {
			return workProfiles.get(workProfiles.size() - 1).getId();
		} else if (workProfileIndex < 0) {
			return workProfiles.get(0).getId();
		}
		return workProfiles.get(workProfileIndex).getId();
	}

	public static void displayOnLCD(final Device device, final String main,
			final String upper, final String middle, final String lower,
			final Byte[] lcdSymbols, Boolean amPm)
			throws QException {
		// The text is "I " then the main, upper, middle and lower fields; with the fields from the
		// other displayOnLCD that is 2+4+8+4+7 = 25 characters. getBytes uses the platform default
		// charset.
		StringBuilder sb = new StringBuilder("I ").append(main).append(upper)
				.append(middle).append(lower);
		byte[] mainInfo = sb.toString().getBytes();
		byte[] bytes = buildInfoByteArray(mainInfo, lcdSymbols);
		// A single info row carries both the combined bytes and the clock flag.
		Object[][] info = { { bytes, amPm } };
		DeviceCommand command = new DeviceCommand(device.getId(),
				"TERMINAL");
		command.setParameter("info", info);
		device.sendCommand(command);
	}

	private static byte[] buildInfoByteArray(final byte[] mainInfo,
			final Byte[] lcdSymbols) {
		// Put main info and lcd symbols together in one byte array
		int size = mainInfo.length + lcdSymbols.length;
		// The length is the sum of both parts: 25 text bytes and 5 symbol bytes give 30, with the
		// symbols last.
		byte[] info = new byte[size];
		int i = 0, j = 0;
		for (i = 0; i < mainInfo.length; i++) {
			info[i] = mainInfo[i];
		}
		// i continues from where the text loop stopped, so the symbols follow the text directly;
		// each Byte is unboxed as it is copied.
		for (j = 0; j < lcdSymbols.length; j++) {
			info[i] = lcdSymbols[j];
			i++;
		}
		return info;
	}

	public static String formatTicketNumber(final String ticketId) {
		// Everything before the first digit is dropped. "%4.4S" then upper-cases, cuts to four
		// characters and right-aligns: "A012" gives " 012", "B12345" gives "1234", and an id with
		// no digit gives four spaces.
		for (int i = 0; i < ticketId.length(); i++) {
			if (Character.isDigit(ticketId.charAt(i))) {
				return String.format("%4.4S", ticketId.substring(i));
			}
		}
		return "    ";
	}

	public static final void resetDisplayOffTimer(final Device device)
			throws QException {
		// A time of 0 or a missing setting turns the timer off, and any existing timer is then
		// left in place.
		if (getDisplayOffTime(device) > 0) {
			Integer timer = (Integer) device.getState(DISPLAY_TIMER);
			// The pending timer is removed first so each device keeps one display timer; the new
			// id replaces the old one in state.
			if (timer != null) {
				getScheduler(device).remove(timer);

			}
			DeviceEvent displayTimer = new DeviceEvent(device.getId(),
					DISPLAY_TIMER);
			Integer timeout = getDisplayOffTime(device);
			timer = getScheduler(device).scheduleEvent(timeout, displayTimer);
			device.setState(DISPLAY_TIMER, timer);
		}

	}

	public static final void resetAutoCloseTimer(final Device device,
			final String user) throws QException {
		if (getServicepointAutoCloseTime(device) > 0) {
			Integer timer = (Integer) device.getState(AUTO_CLOSE_TIMER);
			if (timer != null) {
				getScheduler(device).remove(timer);

			}
			DeviceEvent spTimer = new DeviceEvent(device.getId(),
					AUTO_CLOSE_TIMER);
			// The user name travels on the scheduled event under the same key
			// handleServicePointAutoClose reads.
			spTimer.setParameter(PRM_USER_NAME, user);
			Integer timeout = getServicepointAutoCloseTime(device);
			timer = getScheduler(device).scheduleEvent(timeout, spTimer);
			device.setState(AUTO_CLOSE_TIMER, timer);
		}
	}

	public static int getServicepointAutoCloseTime(final Device device) {
		Integer seconds = (Integer) device.getUnit().getConfiguration()
				.get("timeServicepointAutoClose");
		// A missing setting counts as 0, which both reset methods treat as disabled; the number is
		// passed on without conversion.
		return seconds != null ? seconds : 0;
	}

	public static int getDisplayOffTime(final Device device) {
		Integer seconds = (Integer) device.getUnit().getConfiguration()
				.get("timeDisplayOff");
		return seconds != null ? seconds : 0;
	}

	public static final Byte[] getCleanLCDArray() {
		// Clean symbols
		Byte[] bytes = { (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20,
				(byte) 0x20 };
		// Each call returns a new five-byte array, so callers can toggle bits without affecting
		// one another.
		return bytes;
	}

	// LCD symbol control functions.
	public static final void lcdSetAM(final Byte[] lcd) {
		// 0001
		lcd[0] = (byte) (lcd[0] ^ 0x01);
	}

	/**
	 * Each setter toggles one bit of one byte, with bytes 0 to 3 grouping the fixed symbols. The
	 * base byte is kept apart from the bit, so 0x20 with the colon set becomes 0x24.
	 */
	public static final void lcdSetPM(final Byte[] lcd) {
		// 0010
		lcd[0] = (byte) (lcd[0] ^ 0x02);
	}

	public static final void lcdSetColon(final Byte[] lcd) {
		// 0100
		lcd[0] = (byte) (lcd[0] ^ 0x04);
	}

	public static final void lcdSetGreenLed(final Byte[] lcd) {
		// 1000
		lcd[0] = (byte) (lcd[0] ^ 0x08);
	}

	public static final void lcdSetRedLed(final Byte[] lcd) {
		// 00010000
		lcd[0] = (byte) (lcd[0] ^ 0x10);
	}

	public static final void lcdSetTicket(final Byte[] lcd) {
		// 0001
		lcd[1] = (byte) (lcd[1] ^ 0x01);
	}

	public static final void lcdSetClock(final Byte[] lcd) {
		// 0010
		lcd[1] = (byte) (lcd[1] ^ 0x02);
	}

	public static final void lcdSetBell(final Byte[] lcd) {
		// 0100
		lcd[1] = (byte) (lcd[1] ^ 0x04);
	}

	public static final void lcdSetInfo(final Byte[] lcd) {
		// 1000
		lcd[1] = (byte) (lcd[1] ^ 0x08);
	}

	public static final void lcdSetCircle(final Byte[] lcd) {
		// 00010000
		lcd[1] = (byte) (lcd[1] ^ 0x10);
	}

	public static final void lcdSetManToLEft(final Byte[] lcd) {
		// 0001
		lcd[2] = (byte) (lcd[2] ^ 0x01);
	}

	public static final void lcdSetManToRight(final Byte[] lcd) {
		// 0010
		lcd[2] = (byte) (lcd[2] ^ 0x02);
	}

	public static final void lcdSetTriangleToLeft(final Byte[] lcd) {
		// 0100
		lcd[2] = (byte) (lcd[2] ^ 0x04);
	}

	public static final void lcdSetTriangleToRight(final Byte[] lcd) {
		// 1000
		lcd[2] = (byte) (lcd[2] ^ 0x08);
	}

	public static final void lcdSetUpperTriangle(final Byte[] lcd) {
		// 00000001
		lcd[3] = (byte) (lcd[3] ^ 0x01);
	}

	public static final void lcdSetLine(final Byte[] lcd) {
		// 00000010
		lcd[3] = (byte) (lcd[3] ^ 0x02);
	}

	public static final void lcdSetLowerLeftTriangle(final Byte[] lcd) {
		// 00000100
		lcd[3] = (byte) (lcd[3] ^ 0x04);
	}

	public static final void lcdSetMiddleTriangle(final Byte[] lcd) {
		// 00001000
		lcd[3] = (byte) (lcd[3] ^ 0x08);
	}

	public static final void lcdSetLowerRightTriangle(final Byte[] lcd) {
		// 00010000
		lcd[3] = (byte) (lcd[3] ^ 0x10);
	}

	public static final void lcdSetProfile(final Byte[] lcd,
			final int profileIndex) {
		// One bit per work profile, wrapping after five
		int index = 1 << profileIndex % 5;
		// % binds tighter than <<, so the bit is 1 << (index % 5): index 2 gives 4, and so does
		// index 7. Unlike the other setters, this assigns the byte instead of toggling it.
		lcd[4] = (byte) index;
	}

	// Helper methods
	public static final Device getKTDeviceFromUnit(final Unit unit) {
		// Returns the first device, in the unit's list order, whose type id is 31 to 39, or null
		// if none matches.
		List<Device> devices = unit.getDevices();
		for (Device d : devices) {
			Integer deviceTypeId = d.getDeviceType().getId();
			if (deviceTypeId > 30 && deviceTypeId < 40) {
				return d;
			}
		}
		return null;
	}
}
