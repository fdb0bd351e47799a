/*
 * Translates between the application's SNMP model (connections, V3 users, varbind lists, ASN
 * values) and SNMP4J objects, so requests can go out through SNMP4J and answers can be read back.
 * A caller builds a Target with convertToTarget and, for V3, a UsmUser with convertToUser. It
 * turns request bindings into SNMP4J form with convertToSNMP4JVarBinds and response bindings back
 * with convertToSMCVarBindList. Value conversion runs through two private type switches, one per
 * direction, and each throws IllegalArgumentException for types it does not handle. All methods
 * are static and keep no state.
 */
package com.velvedex.smconfig.itm.services.snmp;

import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.core.InvalidIPAddressException;
import com.velvedex.smconfig.itm.core.snmp.AsnType;
import com.velvedex.smconfig.itm.core.snmp.AsnValue;
import com.velvedex.smconfig.itm.core.snmp.ObjectId;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.SNMPV3User;
import com.velvedex.smconfig.itm.core.snmp.SNMPVersion;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3AuthenticationType;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3PrivacyType;
import com.velvedex.smconfig.itm.core.snmp.Varbind;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Converter is responsible for converting between the ITM SNMP classes and
 * SNMP4J classes.
 * 
 */
public class Converter {
/**
 * Convert the ITM snmp connection and IP address into a SNMP4J Target
 *  
 * @param conn The ITM SNMP connection
 * @param ip The ITM IPAddress
 *  
 * @return A SNMP4J Target, or null if the address is not valid
 */
	public static Target convertToTarget(SNMPConnection conn, IPAddress ip) {
		Target target = null;
		// The agent's IP is paired with the connection's port. The target is built only when
		// SNMP4J accepts this address; otherwise null is returned and no version or retry settings
		// are applied.
		UdpAddress udpAddr = new UdpAddress(ip.getInetAddress(), conn.getPort());
		if (udpAddr.isValid()){
			// V3 gets a user-based target. Every other version falls through to a community
			// target, which then chooses between v1 and v2c.
			if (conn.getSnmpVersion().equals(SNMPVersion.V3)) {
				target = convertV3Connection(conn);
			} else {
				target = convertV1Connection(conn);
			}
			// The version helpers set only version and security fields, so address, retries and
			// timeout are filled in here for both kinds of target.
			target.setAddress(udpAddr);
			target.setRetries(conn.getRetries());
			// The connection timeout is multiplied by 1000 because SNMP4J takes milliseconds, so a
			// value of 5 becomes 5000 ms.
			target.setTimeout(conn.getTimeout() * 1000);
		}
		return target;
	}
/**
 * Convert the ITM SNMP V3 user to a SNMP4J UsmUser
 * 
 * @param user The ITM SNMP V3 user
 * 
 * @return UsmUser The SNMP4J UsmUser
 */
	public static UsmUser convertToUser(SNMPV3User user){
		
		// Protocols and passwords stay null unless set below, and a null protocol leaves the user
		// without that layer.
		OID authProt = null;
		OctetString authpwd = null;
		OID privProt = null;
		OctetString privpwd = null;
		
		// Privacy is checked only inside the authentication branch, so a user with privacy but no
		// authentication gets neither; this matches the security level chosen in
		// convertV3Connection.
		if (user.getAuthType() != SnmpV3AuthenticationType.NONE){
			if (user.getAuthType() == SnmpV3AuthenticationType.MD5)
				authProt = AuthMD5.ID;
			else if (user.getAuthType() == SnmpV3AuthenticationType.SHA)
				authProt = AuthSHA.ID;
			authpwd = new OctetString(user.getAuthPass());

			if (user.getPrivType() != SnmpV3PrivacyType.NONE){
				// Any privacy type other than NONE is sent as DES.
				privProt = PrivDES.ID;
				privpwd = new OctetString(user.getPrivPass());
			}						
		}
		return new UsmUser(new OctetString(user.getUserName()), 
				authProt,
				authpwd,
				privProt, privpwd);		
	}
	
/**
 * Convert the ITM varbind list to an array of SNMP4J varbinds
 * 
 * @param varList The ITM SNMP varbind list
 * 
 * @return An array of varbinds 
 */
	public static VariableBinding[] convertToSNMP4JVarBinds(VarbindList varList){
		// The array is sized from the list and filled in iteration order, so request order is
		// kept; an empty list gives an empty array.
		VariableBinding [] varbinds = new VariableBinding[varList.size()];
		int i = 0;
		for(VarbindList.Iterator iter = varList.iterator(); iter.hasNext();){
			Varbind vb = iter.next();
			VariableBinding snmp4jVb = new VariableBinding();
			// The OID is rebuilt from the ObjectId's string form.
			snmp4jVb.setOid(new OID(vb.getObjectId().toString()));
			// Bindings with no value, as in a get or walk request, are sent with only their OID.
			if (vb.getAsnValue() != null){
				snmp4jVb.setVariable(Converter.asnValueToVariable(vb.getAsnValue()));
			}
			varbinds[i++] = snmp4jVb;
		}
		return varbinds;
	}
	
	
/**
 *		A helper method to covert an array of SNMP4J varbinds into an ITM varbind list
 *
 * @param vbs An array of SNMP4J varbinds
 * 
 * @return The ITM varbind list  
 */
	public static VarbindList convertToSMCVarBindList(VariableBinding[] vbs) {
		VarbindList vbl = new VarbindList();
		for (int i = 0; i < vbs.length; i++) {
			VariableBinding vb = vbs[i];
			Varbind varbind = new Varbind();
			// The OID's int array is passed directly to ObjectId, so no string parsing happens in
			// this direction.
			varbind.setObjectId(new ObjectId(vb.getOid().getValue()));
			if (vb.getVariable() != null){
				varbind.setAsnValue(
						Converter.variableToAsnValue(vb.getVariable()));
			}
			vbl.add(varbind);
		}
		return vbl;
	}
	
	/**
	 * Maps an SNMP4J variable to an AsnValue by its syntax code. It returns null for the null and
	 * exception markers and throws for syntaxes not listed.
	 */
	private static AsnValue variableToAsnValue(Variable newValue){
		AsnValue asnValue = null;
		
		switch (newValue.getSyntax()) {
			case SMIConstants.SYNTAX_INTEGER :
				asnValue = new AsnValue(AsnType.ASN_INTEGER);
				asnValue.setVal(new Long(newValue.toLong()));
				break;
			case SMIConstants.SYNTAX_OCTET_STRING :
				asnValue = new AsnValue(AsnType.ASN_STRING);
				OctetString oct = (OctetString)newValue;
				List octList = new ArrayList(oct.length());
				for (int i = 0; i < oct.length(); i++) {
					// Java bytes are signed, so masking with 0xff stores each octet as 0 to 255; a
					// byte of -1 is stored as 255.
					int intRep = (oct.get(i) & 0xff);
					octList.add(i, (Short.valueOf((short) intRep)));
				}
				asnValue.setOctStr(octList);
				break;
			case SMIConstants.SYNTAX_OBJECT_IDENTIFIER :
				asnValue = new AsnValue(AsnType.ASN_OBJID);
				OID oid = (OID) newValue;
				asnValue.setObjid(new ObjectId(oid.getValue()));
				break;
			case SMIConstants.SYNTAX_COUNTER32 :
				asnValue = new AsnValue(AsnType.SNMP_COUNTER);
				asnValue.setVal(new Long(newValue.toLong()));
				break;
			case SMIConstants.SYNTAX_COUNTER64 :
				asnValue = new AsnValue(AsnType.SNMP_COUNTER64);
				asnValue.setVal(new Long(newValue.toLong()));
				break;
			case SMIConstants.SYNTAX_IPADDRESS :
				asnValue = new AsnValue(AsnType.SNMP_IPADDR);
				IpAddress addr = (IpAddress) newValue;
				asnValue.setIPAddress(new IPAddress(addr.getInetAddress()));				
				break;
			case SMIConstants.SYNTAX_TIMETICKS :
				asnValue = new AsnValue(AsnType.SNMP_TIMETICKS);
				asnValue.setVal(new Long(newValue.toLong()));
				break;
			// SNMP4J gives Gauge32 the same syntax code as UnsignedInteger32, so gauges also land
			// here and become SNMP_GAUGE.
			case SMIConstants.SYNTAX_UNSIGNED_INTEGER32 :
				asnValue = new AsnValue(AsnType.SNMP_GAUGE);
				asnValue.setVal(new Long(newValue.toLong()));
				break;
			// A null, noSuchObject, noSuchInstance or endOfMibView leaves the binding with no
			// value, as a binding that came back without a variable.
			case SMIConstants.SYNTAX_NULL :
			case SMIConstants.EXCEPTION_NO_SUCH_OBJECT :
			case SMIConstants.EXCEPTION_NO_SUCH_INSTANCE :
			case SMIConstants.EXCEPTION_END_OF_MIB_VIEW :
				break;
			default :
				throw new IllegalArgumentException("Type: "+newValue.getSyntaxString());
		}
		
		return asnValue;
	}
	
	/**
	 * Reverses variableToAsnValue, choosing the SNMP4J class by the AsnValue type; an unknown type
	 * throws IllegalArgumentException naming it.
	 */
	private static Variable asnValueToVariable(AsnValue asnValue){
		Variable variable = null;
		if (asnValue.getType() == AsnType.ASN_INTEGER){
			Integer32 val = new Integer32();
			// intValue keeps only the low 32 bits of the stored value, the width of Integer32.
			val.setValue(asnValue.getVal().intValue());
			variable = val;
		}
		else if (asnValue.getType() == AsnType.SNMP_COUNTER){
			variable = new Counter32(asnValue.getVal().longValue());
		}
		else if (asnValue.getType() == AsnType.SNMP_GAUGE){
			variable = new Gauge32(asnValue.getVal().longValue());
		}
		else if (asnValue.getType() == AsnType.SNMP_TIMETICKS){
			variable = new TimeTicks(asnValue.getVal().longValue());
		}
		else if (asnValue.getType() == AsnType.SNMP_COUNTER64){
			Counter64 val = new Counter64();
			// Counter64 and unsigned values are set from the decimal string of the stored value
			// rather than from a number.
			val.setValue(asnValue.getVal().toString());
			variable = val;
		}
		else if (asnValue.getType() == AsnType.SNMP_UINTEGER){
			UnsignedInteger32 val = new UnsignedInteger32();
			val.setValue(asnValue.getVal().toString());
			variable = val;
		}
		else if (asnValue.getType() == AsnType.ASN_STRING){
			OctetString val = new OctetString();
			// Each stored short is cut to its low byte, which undoes the 0xff masking, so 255
			// becomes the byte 0xFF.
			for (int i = 0; i < asnValue.getOctStr().size(); i++){
				val.append(((Short)(asnValue.getOctStr().get(i))).byteValue());
			}
			variable = val;
		}
		else if (asnValue.getType() == AsnType.SNMP_IPADDR){
			try{
				IpAddress val = new IpAddress(asnValue.getOctetStringAsAddress().getInetAddress());
				variable = val;				
			}
			catch(InvalidIPAddressException ex){
				throw new IllegalArgumentException(asnValue.getOctStrAsString());
			}			
		}
		else if (asnValue.getType() == AsnType.ASN_OBJID){
			OID val = new OID(asnValue.getObjid().toString());
			variable = val;
		}
		else{
			throw new IllegalArgumentException("Type: "+asnValue.getType());
		}
		return variable;
	}	
	
	/**
	 * Builds the community part of a target; it is reached for every version except V3.
	 */
	private static Target convertV1Connection(SNMPConnection conn){
		CommunityTarget result = new CommunityTarget();
		// Only V1 is set to version 1, and any other version passed here is treated as v2c.
		if (conn.getSnmpVersion().equals(SNMPVersion.V1)) {
			result.setVersion(SnmpConstants.version1);			
		} else {
			result.setVersion(SnmpConstants.version2c);
		}
		result.setCommunity(new OctetString(conn.getCommunity()));
		return result;
	}
	
	/**
	 * Builds a USM target whose security level mirrors convertToUser: authentication decides
	 * first, and privacy raises the level only when authentication is on.
	 */
	private static Target convertV3Connection(SNMPConnection conn){
		
		UserTarget result = new UserTarget();
		result.setVersion(SnmpConstants.version3);
		result.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);
		SNMPV3User user = conn.getV3User();
		
		result.setSecurityName(new OctetString(user.getUserName()));		
		
		if (!user.getAuthType().equals(SnmpV3AuthenticationType.NONE)) {
			if (!user.getPrivType().equals(SnmpV3PrivacyType.NONE)) {
				result.setSecurityLevel(SecurityLevel.AUTH_PRIV);
			} else {
				result.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
			}
		} else {
			result.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
		}
		return result;
	}	
}
