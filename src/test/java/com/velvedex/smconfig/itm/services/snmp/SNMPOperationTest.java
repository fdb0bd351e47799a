/*
 * Walks two table columns against an in-memory MIB, once with GETNEXT and once with GETBULK.
 * MibSession replaces the network session: it answers each request with the lexicographic
 * successors held in its TreeMap. The walk helper fills that MIB, sets the shared GETBULK switch,
 * starts an SNMPOperation on the session and collects the walked OIDs. The test checks that both
 * modes give each column's rows once, in order, and nothing past the columns.
 */
package com.velvedex.smconfig.itm.services.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

class SNMPOperationTest {

    /** A session whose agent is a MIB in memory, answering GETNEXT and GETBULK. */
    static class MibSession extends Snmp {
        final TreeMap<OID, Variable> mib = new TreeMap<OID, Variable>();

        VariableBinding next(OID oid) {
            // higherEntry returns the first OID strictly after the one asked for, which is
            // GETNEXT's rule. Past the last entry the reply is endOfMibView at the same OID.
            Map.Entry<OID, Variable> e = mib.higherEntry(oid);
            return e == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(e.getKey(), e.getValue());
        }

        @Override
        public ResponseEvent send(PDU pdu, Target target) {
            PDU response = new PDU();
            response.setType(PDU.RESPONSE);
            boolean bulk = pdu.getType() == PDU.GETBULK;
            // GETNEXT treats every binding as a non-repeater that is stepped once. GETBULK steps
            // only the first getNonRepeaters bindings once, capped at the PDU size.
            int nonRepeaters = bulk ? Math.min(pdu.getNonRepeaters(), pdu.size()) : pdu.size();
            for (int i = 0; i < nonRepeaters; i++)
                response.add(next(pdu.get(i).getOid()));
            List<OID> at = new ArrayList<OID>();
            for (int i = nonRepeaters; i < pdu.size(); i++)
                at.add(pdu.get(i).getOid());
            // Each repetition adds one binding per column and moves that column's cursor forward.
            // For example, from .9.1.2 and .9.1.3 the first pass gives .2.1 and .3.1, and the
            // second gives .3.1 and .3.2.
            for (int r = 0; bulk && r < pdu.getMaxRepetitions(); r++)
                for (int i = 0; i < at.size(); i++) {
                    VariableBinding vb = next(at.get(i));
                    at.set(i, vb.getOid());
                    response.add(vb);
                }
            // The response event carries no peer address and no user object.
            return new ResponseEvent(this, null, pdu, response, null);
        }
    }

    /**
     * Builds a MIB where column 2 has one row and column 3 has three, with 1.3.6.1.4.1.9.2.0 after
     * them, so a walk that ran on would reach it.
     */
    static List<String> walk(boolean bulk, String... roots) throws SNMPException {
        MibSession session = new MibSession();
        // Column 2 of the table has one row, column 3 three; an object follows the table.
        for (String oid : new String[] {"1.3.6.1.4.1.9.1.2.1", "1.3.6.1.4.1.9.1.3.1", "1.3.6.1.4.1.9.1.3.2",
                "1.3.6.1.4.1.9.1.3.3", "1.3.6.1.4.1.9.2.0"})
            session.mib.put(new OID(oid), new Integer32(1));
        CommunityTarget target = new CommunityTarget();
        target.setVersion(SnmpConstants.version2c);
        VariableBinding[] request = new VariableBinding[roots.length];
        for (int i = 0; i < roots.length; i++)
            request[i] = new VariableBinding(new OID(roots[i]));
        // SNMPSettings is a shared singleton, so the finally block resets GETBULK to false for
        // every other caller.
        SNMPSettings.getInstance().setGetBulk(bulk);
        try {
            SNMPOperation operation = new SNMPOperation();
            operation.initSession(session, target, null);
            List<String> oids = new ArrayList<String>();
            for (VariableBinding vb : operation.walk(target, request))
                oids.add(vb.getOid().toString());
            return oids;
        } finally {
            SNMPSettings.getInstance().setGetBulk(false);
        }
    }

    @Test
    void aWalkFollowsEachColumnToItsOwnEnd() throws SNMPException {
        List<String> expected = List.of("1.3.6.1.4.1.9.1.2.1", "1.3.6.1.4.1.9.1.3.1", "1.3.6.1.4.1.9.1.3.2",
            "1.3.6.1.4.1.9.1.3.3");
        // Column 2 gives only .2.1, since its next reply, .3.1, lies outside the column. The
        // expected list holds no repeats and no .9.2.0, so each column ends where its own rows do.
        assertEquals(expected, walk(false, "1.3.6.1.4.1.9.1.2", "1.3.6.1.4.1.9.1.3"));
        // A bulk reply carries up to ten rows of each column.
        assertEquals(expected, walk(true, "1.3.6.1.4.1.9.1.2", "1.3.6.1.4.1.9.1.3"));
    }
}
