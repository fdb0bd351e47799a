/*
 * Runs console commands on a remote agent over SNMP, using one row of an agent-side table as a
 * session. openSession reads the next free index, rewrites the trailing sub-identifiers of each
 * prepared varbind to address that row, and sets the row status and command lines. runCommand
 * writes the command lines, sets the program status to the run value, polls until it changes, then
 * walks the output column into the caller's list. closeSession sets the row status to the destroy
 * value. All methods share the single _vblist buffer and the index-rewritten varbinds with no
 * synchronization, so calls go open, run any number of times, then close.
 */
package com.velvedex.smconfig.itm.ssm.config;

import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.core.snmp.AsnType;
import com.velvedex.smconfig.itm.core.snmp.AsnValue;
import com.velvedex.smconfig.itm.core.snmp.ObjectId;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.Varbind;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.services.snmp.SNMPTimeoutException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsoleCommand {
	private static final transient Log logger = LogFactory.getLog(ConsoleCommand.class);
	private static final int POLLINTERVALDEFAULT = 1;
	private static final int POLLRETRIESDEFAULT = 60;
	/**
	 * Its value, read in openSession, becomes the row index written into every column OID below.
	 */
	private static final ObjectId nextIndex = new ObjectId(".1.3.6.1.4.1.1977.2.1.0");
	/**
	 * Each column template ends in a placeholder that changeIndex overwrites with the session row;
	 * dataline has two placeholders, the row and then the line number.
	 */
	private static final ObjectId rowStatus = new ObjectId(".1.3.6.1.4.1.1977.2.3.1.19.0");
	private static final ObjectId rowVm = new ObjectId(".1.3.6.1.4.1.1977.2.3.1.3.0");
	private static final ObjectId programStatus = new ObjectId(".1.3.6.1.4.1.1977.2.3.1.2.0");
	private static final ObjectId dataline = new ObjectId(".1.3.6.1.4.1.1977.2.4.1.2.0.1");
	private static final ObjectId dataout = new ObjectId(".1.3.6.1.4.1.1977.2.6.1.2.0");
	/**
	 * runCommand compares polled values with statusRun and statusComplete through Long.equals, so
	 * a match needs a Long of the same number.
	 */
	private static final Long rowActive = new Long(1);
	private static final Long rowDestroy = new Long(6);
	private static final Long consoleMode = new Long(5);
	private static final Long statusRun = new Long(2);
	private static final Long statusComplete = new Long(3);
	/**
	 * Reused for every request: callers clear and refill it before each SNMP call, and results are
	 * read back out of it afterwards.
	 */
	private VarbindList _vblist;
	/**
	 * -1 means no session; every public entry point checks this first.
	 */
	private int _currentIndex;
	private IPAddress _address;
	private SNMPConnection _connection;
	private ISNMPService _module;
	private Varbind _nextIndex;
	private Varbind _pstatus;
	private Varbind _pvm;
	private Varbind _prun;
	/**
	 * One varbind per command line; runCommand grows it when a batch has more commands than slots,
	 * and it never shrinks.
	 */
	private Varbind _pin[];
	private Varbind _pout;
	private int _pollinterval;
	private int _pollretries;
	private boolean _sessionActive;

	/**
	 * Prepares the varbinds with their fixed values; their OIDs keep placeholder indexes until
	 * openSession rewrites them.
	 */
	public ConsoleCommand() {
		AsnValue statusValue = new AsnValue();
		AsnValue vmValue = new AsnValue();
		AsnValue runValue = new AsnValue();
		AsnValue lineValue = new AsnValue();

		ObjectId statusOid = new ObjectId(rowStatus);
		ObjectId vmOid = new ObjectId(rowVm);
		ObjectId runOid = new ObjectId(programStatus);
		ObjectId lineOid = new ObjectId(dataline);
		ObjectId outOid = new ObjectId(dataout);

		statusValue.setType(AsnType.ASN_INTEGER);
		statusValue.setVal(rowActive);
		vmValue.setType(AsnType.ASN_INTEGER);
		vmValue.setVal(consoleMode);
		runValue.setType(AsnType.ASN_INTEGER);
		runValue.setVal(statusRun);
		lineValue.setType(AsnType.ASN_STRING);
		lineValue.setOctStrAsString("help");

		_vblist = new VarbindList();
		_currentIndex = -1;

		_nextIndex = new Varbind(nextIndex, null);
		_pin = new Varbind[1];
		_pstatus = new Varbind(statusOid, statusValue);
		_pvm = new Varbind(vmOid, vmValue);
		_prun = new Varbind(runOid, runValue);
		_pin[0] = new Varbind(lineOid, lineValue);
		_pout = new Varbind(outOid, null);

		_pollinterval = POLLINTERVALDEFAULT;
		_pollretries = POLLRETRIESDEFAULT;
	}

	/**
	 * The interval is in seconds (multiplied by 1000 for Thread.sleep), and retries bounds how
	 * many status reads runCommand makes.
	 */
	public ConsoleCommand(int pollinterval, int pollretries) {
		this();
		_pollinterval = pollinterval;
		_pollretries = pollretries;
	}

	/**
	 * Returns false instead of throwing; a timeout is logged only at debug level, other SNMP
	 * errors at error level.
	 */
	private boolean get() {
		boolean ans = false;
		try {
			_module.snmpGet(_address, _connection, _vblist);
			ans = true;
		} catch (SNMPTimeoutException e) {
			logger.debug("SNMPGET timeout (may be polling/restarting agent)", e);
		} catch (SNMPException e) {
			logger.error("", e);
		}
		return ans;
	}

	private boolean set() {
		boolean ans = false;
		try {
			_module.snmpSet(_address, _connection, _vblist);
			ans = true;
		} catch (SNMPException e) {
			logger.error("", e);
		}

		return ans;
	}

	private boolean walk() {
		boolean ans = false;
		try {
			_module.snmpWalk(_address, _connection, _vblist);
			ans = true;
		} catch (SNMPException e) {
			logger.error("", e);
		}
		return ans;
	}

	private void changeIndex(Varbind vb, int index, int sub_offset) {
		ObjectId o = vb.getObjectId();
		o.setSubID(o.size() - sub_offset, index);
	}

	/**
	 * Returns false without any SNMP traffic when a session is already held. Otherwise it throws
	 * on any null argument, reads the next index, retargets all varbinds at that row and sets
	 * status and command lines; if the read or the set fails it runs closeSession, which leaves
	 * the index at -1.
	 */
	public boolean openSession(IPAddress address, SNMPConnection connection, ISNMPService module)
			throws IllegalArgumentException {
		boolean ans = false;

		if (_currentIndex == -1) {
			if ((address == null) || (connection == null) || (module == null)) {
				throw new IllegalArgumentException();
			}

			_address = address;
			_connection = connection;
			_module = module;

			// With no value the varbind is a plain read request.
			_nextIndex.setAsnValue(null);
			_vblist.clear();
			_vblist.add(_nextIndex);
			if (get()) {
				// Expects the response to hold one varbind with a numeric value.
				_currentIndex = _vblist.iterator().next().getAsnValue().getVal().intValue();

				_vblist.clear();
				changeIndex(_pstatus, _currentIndex, 1);
				changeIndex(_pvm, _currentIndex, 1);
				changeIndex(_prun, _currentIndex, 1);
				changeIndex(_pout, _currentIndex, 1);
				for (int i = 0; i < _pin.length; i++) {
					changeIndex(_pin[i], _currentIndex, 2);
					changeIndex(_pin[i], i + 1, 1);
				}

				_pstatus.getAsnValue().setVal(rowActive);
				_pvm.getAsnValue().setOctStrAsString("help");

				_vblist.add(_pstatus);
				_vblist.add(_pvm);
				for (int i = 0; i < _pin.length; i++) {
					_vblist.add(_pin[i]);
				}

				ans = set();
			} else {
				logger.debug("Getting next available index failed");
			}

			if (!ans) {
				_currentIndex = 666;
				closeSession();
			}
		}
		// A session already held stays active.
		_sessionActive = ans || _currentIndex != -1;

		return ans;
	}

	/**
	 * Single-command form of runCommand(String[], List).
	 */
	public boolean runCommand(String command, List<String> results) {
		String[] cmds;

		logger.debug("Executing console command: " + command.toString());
		cmds = new String[1];
		cmds[0] = command;
		return runCommand(cmds, results);
	}

	public boolean runCommand(List<String> commands, List<String> results) {
		String cmds[];
		logger.debug("Executing console commands: " + commands.toString());

		cmds = commands.toArray(new String[commands.size()]);

		return runCommand(cmds, results);
	}

	/**
	 * Returns true only when the lines were written, the run started, polling saw statusComplete
	 * and the output walk succeeded; output lines are appended to results. Returns false without
	 * SNMP traffic when there is no session or every command is null or empty.
	 */
	public boolean runCommand(String[] cmds, List<String> results) {
		boolean ans = false;
		int numcmds = 0;

		Varbind pollvb = null;
		ObjectId id;
		AsnValue v;

		if (_currentIndex == -1) {
			logger.debug("No current session");
			return false;
		}

		if ((cmds == null) || (cmds.length == 0)) {
			logger.debug("command is not valid");
			return false;
		}

		// The count only rejects all-blank input; blank entries are still sent as lines.
		for (int i = 0; i < cmds.length; i++) {
			// count any command that is not blank
			if ((cmds[i] != null) && (cmds[i].length() > 0)) {
				numcmds++;
			}
		}

		if (numcmds == 0) {
			logger.debug("no valid commands");
			return false;
		}

		// are there enough in placeholders
		if (_pin.length < cmds.length) {
			// recreate pin list
			_pin = new Varbind[cmds.length];
			for (int i = 0; i < _pin.length; i++) {
				id = new ObjectId(dataline);
				v = new AsnValue();
				v.setType(AsnType.ASN_STRING);
				v.setOctStrAsString("");

				_pin[i] = new Varbind(id, v);
				changeIndex(_pin[i], _currentIndex, 2);
				changeIndex(_pin[i], i + 1, 1);
			}
		}

		_vblist.clear();
		// Every slot is written, and those past the end of cmds get empty strings so a shorter
		// batch clears lines left by a longer one. Example: after three commands, a one-command
		// call sends that command plus two empty lines.
		for (int i = 0; i < _pin.length; i++) {
			if (i < cmds.length) {
				_pin[i].getAsnValue().setOctStrAsString(cmds[i]);
			} else {
				_pin[i].getAsnValue().setOctStrAsString("");
			}

			_vblist.add(_pin[i]);
		}

		if (set()) {
			// now run the commands
			_vblist.clear();
			_vblist.add(_prun);
			// Setting the program status to statusRun starts execution of the written lines.
			if (set()) {
				boolean complete = false;
				Varbind request = new Varbind(_prun.getObjectId(), null);

				_vblist.clear();
				_vblist.add(request);
				// Reads up to _pollretries times, sleeping _pollinterval seconds after each read
				// still showing statusRun; the defaults of 1 and 60 allow about a minute. A failed
				// read stops polling at once.
				for (int i = 0; i < _pollretries; i++) {
					_vblist.clear();
					_vblist.add(request);
					if (get()) {
						pollvb = _vblist.iterator().next();
						if (!statusRun.equals(pollvb.getAsnValue().getVal())) {
							// has completed its run
							complete = true;
							break;
						}
					} else {
						// exiting
						break;
					}

					try {
						Thread.sleep(_pollinterval * 1000);
					} catch (InterruptedException e) {
						logger.error("", e);
					}
				}

				// Running out of retries, or any final status other than statusComplete, gives
				// false without reading output.
				if (complete && statusComplete.equals(pollvb.getAsnValue().getVal())) {
					// commands completed ok
					_vblist.clear();
					_pout.setAsnValue(null);
					_vblist.add(_pout);
					if (walk()) {
						ans = true;
						VarbindList.Iterator x = _vblist.iterator();
						while (x.hasNext()) {
							results.add(x.next().getAsnValue().getOctStrAsString());
						}
					}
				}
			}
		}

		return ans;
	}

	/**
	 * The result of set is ignored, so local state is reset even if the agent never saw the
	 * destroy request.
	 */
	public void closeSession() {
		if (_currentIndex != -1) {
			_vblist.clear();
			_pstatus.getAsnValue().setVal(rowDestroy);
			_vblist.add(_pstatus);
			set();
			_address = null;
			_connection = null;
			_module = null;
			_currentIndex = -1;
			_sessionActive = false;
		}
	}

	/**
	 * Used as-is for Thread.sleep, so zero polls without pausing and a negative value makes the
	 * sleep throw.
	 */
	public void setInterval(int interval) {
		_pollinterval = interval;
	}

	public void setRetries(int retries) {
		_pollretries = retries;
	}

	public int getPollinterval() {
		return _pollinterval;
	}

	public int getPollretries() {
		return _pollretries;
	}

	/**
	 * @return the sessionActive
	 */
	public boolean isActive() {
		return _sessionActive;
	}
}
