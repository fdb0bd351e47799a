package com.velvedex.smconfig.itm.services.snmp;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Class to wrap SNMP operations
 * 
 */

public class SNMPOperation {
	private static final transient Log logger = LogFactory.getLog(SNMPOperation.class);
	
	Snmp _snmpSession;
	
	/**
	 * Initialise session with target and user
	 * @param session
	 * @param target
	 * @param user
	 * @throws SNMPException 
	 */
	public void initSession(Snmp session, Target target, UsmUser user) throws SNMPException {
		
		_snmpSession = session;
		
		// USM users only matter for v3, so with a null user or a v1/v2c target the session is
		// stored and the USM is left untouched.
		if (  user != null  && target.getVersion() == SnmpConstants.version3 ) {
			
			// Remove any prev user set ..
			
			List uevects = _snmpSession.getUSM().getUserTable().getUserEntries(user.getSecurityName());
			
			// Every entry under this security name is removed, whatever its engine ID, so the user
			// added below is the only one for that name.
			if (uevects.size() > 0) {
				Iterator i = uevects.iterator();			
				for (; i.hasNext();) {
					UsmUserEntry uue = (UsmUserEntry)i.next();
					_snmpSession.getUSM().removeUser(uue.getUsmUser().getLocalizationEngineID(), uue.getUsmUser().getSecurityName());
				}
			}
						
			
			_snmpSession.getUSM().addUser(user.getSecurityName(), user);
					
		}
	}

	/**
	 * SNMP Get
	 * 
	 * @param target
	 * @param variableBindings
	 * @return
	 * @throws SNMPException
	 */

	public VariableBinding[] get(Target target, VariableBinding[] variableBindings) throws SNMPException {
		// The guard keeps the varbind string from being built when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Doing GET on " + target.getAddress() + " with " + varbindsToString(variableBindings));
		}
		return singleRequest(target, variableBindings, PDU.GET);
	}

	/**
	 * SNMP Set
	 * 
	 * @param target
	 * @param variableBindings
	 * @return
	 * @throws SNMPException
	 */

	public VariableBinding[] set(Target target, VariableBinding[] variableBindings) throws SNMPException {
		if (logger.isDebugEnabled()) {
			logger.debug("Doing SET on " + target.getAddress() + " with " + varbindsToString(variableBindings));
		}
		return singleRequest(target, variableBindings, PDU.SET);
	}

	/**
	 * Method to do a single request
	 * @param target
	 * @param variableBindings
	 * @param requestType
	 * @return
	 * @throws SNMPException
	 */
	private VariableBinding[] singleRequest(Target target, VariableBinding[] variableBindings, int requestType) throws SNMPException {
		VariableBinding[] vbinds = null;

		// New PDU

		PDU pdu = newPDU(target);
		pdu.addAll(variableBindings);
		pdu.setType(requestType);

		try {
			PDU response = null;

			logger.trace("SEND: " + pdu.toString());

			ResponseEvent event = _snmpSession.send(pdu, target);
			response = event.getResponse();

			// This throws on a null response (timeout), a non-zero error status or any REPORT PDU,
			// so the response is non-null from here on.
			checkResponse(response, target);

			vbinds = response.toArray();

			// One binding with an exception value (noSuchObject, noSuchInstance, endOfMibView)
			// fails the whole request, and no partial result is returned.
			for (int idx = 0; idx < vbinds.length; idx++) {
				VariableBinding binding = vbinds[idx];

				final boolean exceptionBind = Null.isExceptionSyntax(binding.getSyntax());
				if (exceptionBind) {
					throw new SNMPException(binding.getOid().toString() + " : " + Null.getSyntaxString(binding.getSyntax()));
				}
			}

			logger.trace("RECV: " + response.toString());

		} catch (org.snmp4j.MessageException msge) {
			// This method sends once. The wrapped exception lets callers tell a message failure
			// apart from other I/O errors and decide on a retry themselves.
			logger.error("Message Exception so retry ", msge);
			throw new SNMPMessageException(msge);
		} catch (IOException ioe) {
			throw new SNMPException(ioe);
		}
		return vbinds;
	}
	
	/**
	 * SNMP Walk
	 * 
	 * @param target
	 * @param variableBindings
	 * @return
	 * @throws SNMPException
	 */
	public VariableBinding[] walk(Target target, VariableBinding[] variableBindings) throws SNMPException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Doing WALK on " + target.getAddress() + " with " + varbindsToString(variableBindings));
		}
	
		PDU pdu = newPDU(target);

		pdu.addAll(variableBindings);

		// GETBULK needs v2c or later, so v1 targets always walk with GETNEXT even when bulk is
		// enabled.
		if (SNMPSettings.getInstance().getBulk() && target.getVersion() > SnmpConstants.version1) {
			pdu.setType(PDU.GETBULK);
			pdu.setMaxRepetitions(SNMPSettings.getInstance().getMaxRepetitions());
			pdu.setNonRepeaters(SNMPSettings.getInstance().getNonRepeaters());
		} else {
			pdu.setType(PDU.GETNEXT);
		}

		boolean last = false;
		VariableBinding varbinds[];
		Vector retvbs = new Vector();
		// The root of the column that each request binding walks. A finished column leaves the
		// request, so the positions of the others shift from one round to the next.
		Vector roots = new Vector();
		for (int i = 0; i < variableBindings.length; i++) {
			roots.add(variableBindings[i].getOid());
		}

		try {
			while (!last) {
				logger.trace("SEND: " + pdu.toString());
				
				ResponseEvent event = _snmpSession.send(pdu, target);
				PDU response = event.getResponse();
				
				// A null response means the agent did not answer within the target's timeout and
				// retries.
				if (response == null) {
					throw new SNMPTimeoutException(target.getAddress());
				}
				
				logger.trace("RECV: " + response.toString());
				
				// A GETNEXT reply has one binding for each request binding. A GETBULK reply has its
				// non-repeaters once, then the other bindings again for each repetition.
				if (pdu.getType() != PDU.GETBULK && response.size() != pdu.size()) {
					throw new SNMPException("Cannot complete GETNEXT traversal - response PDU "
								+ "has unexpected varbind length of " + response.size());
				}
				// v1 agents end a column with a noSuchName error, and the error index is 1-based,
				// hence the -1.
				if ( target.getVersion() == SnmpConstants.version1 && response.getErrorStatus() == PDU.noSuchName) {
					// Drop the varbind reported as noSuchName, with the request binding and root it
					// answers, so the others stay paired.
					response.remove(response.getErrorIndex()-1);
					pdu.remove(response.getErrorIndex()-1);
					roots.remove(response.getErrorIndex()-1);
				}
				else {
					checkResponse(response, target);
				}
	
				// For the next request.
				
				Vector nextValueVBs = new Vector();
				Vector nextRoots = new Vector();
				int columns = pdu.size();
				int nonRepeaters = (pdu.getType() == PDU.GETBULK) ? Math.min(pdu.getNonRepeaters(), columns) : columns;
				// The last OID kept in each column this round, and the columns that have ended.
				OID[] lastOIDs = new OID[columns];
				boolean[] ended = new boolean[columns];
				
				for (int idx = 0; !last && (idx < response.size()); idx++) {
					
					// The request binding, or column, that this reply binding continues.
					final int col = (idx < nonRepeaters) ? idx
								: nonRepeaters + (idx - nonRepeaters) % (columns - nonRepeaters);
					final OID rootOID = (OID) roots.get(col);
	
					final VariableBinding vb = response.get(idx);
					final OID after = (lastOIDs[col] != null) ? lastOIDs[col] : pdu.get(col).getOid();
	
					if (vb.getOid() == null) {
						throw new SNMPException("Cannot complete GETNEXT traversal - bad varbind"
										+ " returned during walk " + vb.toString());
					}
					
				
					// A binding is kept only if it lies under its column's root, has a real value
					// and is strictly after the column's last OID. A binding that fails ends that
					// column, and it is not requested again. For example, with root
					// .1.3.6.1.2.1.2.2.1.2 a reply of .1.3.6.1.2.1.2.2.1.3.1 is outside the root, so
					// that column stops. The "strictly after" test stops agents that repeat an OID
					// from looping forever.
					if (ended[col] || rootOID.leftMostCompare(rootOID.size(), vb.getOid()) != 0
								|| Null.isExceptionSyntax(vb.getVariable().getSyntax()) 
								|| vb.getOid().compareTo(after) <= 0) {
						
						// Outside the walked subtree, an exception value, or not past the requested OID.
						
						logger.debug("Ignoring varbind " + vb.toString());
						ended[col] = true;
	
					} else {
						retvbs.add(vb);
						lastOIDs[col] = vb.getOid();
					}
				}
	
				// A column goes on from its last OID when it advanced and did not end.
				int nextNonRepeaters = 0;
				for (int col = 0; col < columns; col++) {
					if (lastOIDs[col] != null && !ended[col]) {
						nextValueVBs.add(new VariableBinding(lastOIDs[col]));
						nextRoots.add(roots.get(col));
						nextNonRepeaters += (col < nonRepeaters) ? 1 : 0;
					}
				}
				roots = nextRoots;
	
				// Once no column advanced, the next request goes out with no bindings, and the
				// empty result ends the loop.
				if (response.size() == 0 || pdu.size() == 0) {
					last = true;
				}
	
				if (!last) {
					
					// Re-prep the PDU for the next repeater .
					
					pdu.clear();
					// Each round gets a new request ID, so a late reply to an earlier round cannot
					// be taken for this one.
					pdu.setRequestID(new Integer32(_snmpSession.getNextRequestID()));
					if (pdu.getType() == PDU.GETBULK) {
						pdu.setNonRepeaters(nextNonRepeaters);
					}
	
					for (Iterator i = nextValueVBs.iterator(); i.hasNext();) {
						pdu.add((VariableBinding) i.next());
					}
				}
			}
			
			// Results keep their arrival order, so each round's columns are interleaved.
			varbinds = (VariableBinding[])retvbs.toArray(new VariableBinding[retvbs.size()]);
	
			return varbinds;
		} catch (org.snmp4j.MessageException msge) {
			logger.error("Message Exception so retry ", msge);
			throw new SNMPMessageException(msge);
		} catch (IOException ioe) {
			throw new SNMPException(ioe);
		}
	}
	
	/**
	 * Private method to check response for error status or report response (e.g. v3 time mismatch)
	 * @param response
	 * @param target
	 * @throws SNMPException
	 */

	private void checkResponse(PDU response, Target target) throws SNMPException {
		if ( response != null) {
			if (response.getErrorStatus() != PDU.noError) {
				throw new SNMPException(SNMPError.mapToError(response.getErrorStatus()), response.getErrorIndex());
			} else {
				if (response.getType() == PDU.REPORT) {
					// Its a report PDU
					
					if ( response.size() > 0 && response.get(0).getOid().compareTo(SnmpConstants.usmStatsNotInTimeWindows)  == 0)  {
						// Specific timeout window error
						logger.error("V3 Time Window error so retry request: " + response.toString());
						throw new SNMPTimeWindowException("Recieved report: " + response.toString());
					}
					else {
						throw new SNMPException("Received report: " + response.toString());	
					}
				}
			}
		}
		else {
			throw new SNMPTimeoutException(target.getAddress());
		}
	}
	
	/**
	 * Private method to create new PDU
	 * @param target
	 * @return
	 */
	private PDU newPDU(Target target) {
		// v3 messages need a ScopedPDU. Older versions use a plain PDU.
		return  (target.getVersion() == SnmpConstants.version3 ? new ScopedPDU() : new PDU());
	}
	

	/**
	 * Used only for debug output. Every binding is followed by ", ", including the last one.
	 */
	private String varbindsToString(VariableBinding[] variableBindings) {
		
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < variableBindings.length; i++) {
			sb.append(variableBindings[i].toString() + ", ");
		}
		return sb.toString();
	}
}
