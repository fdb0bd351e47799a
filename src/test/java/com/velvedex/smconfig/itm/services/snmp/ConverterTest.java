/*
 * Converts varbinds between this program's VarbindList and SNMP4J VariableBinding arrays in both
 * directions. The test checks that unsigned 32-bit values keep their SNMP type, and that reply
 * bindings holding Null or an exception value convert with a null AsnValue.
 */
package com.velvedex.smconfig.itm.services.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velvedex.smconfig.itm.core.snmp.AsnType;
import com.velvedex.smconfig.itm.core.snmp.AsnValue;
import com.velvedex.smconfig.itm.core.snmp.ObjectId;
import com.velvedex.smconfig.itm.core.snmp.Varbind;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

class ConverterTest {

    @Test
    void unsignedValuesKeepTheirTypeAndEmptyValuesConvert() {
        VarbindList list = new VarbindList();
        // 3000000000 is above Integer.MAX_VALUE (2147483647) but below the unsigned 32-bit limit
        // (4294967295), so it fits only when kept unsigned.
        list.add(new Varbind(new ObjectId(".1.3.6.1.4.1.9.1"), new AsnValue(AsnType.SNMP_COUNTER, 3000000000L)));
        list.add(new Varbind(new ObjectId(".1.3.6.1.4.1.9.2"), new AsnValue(AsnType.SNMP_GAUGE, 3000000001L)));
        list.add(new Varbind(new ObjectId(".1.3.6.1.4.1.9.3"), new AsnValue(AsnType.SNMP_TIMETICKS, 3000000002L)));
        VariableBinding[] sent = Converter.convertToSNMP4JVarBinds(list);
        assertEquals(new Counter32(3000000000L), sent[0].getVariable());
        assertEquals(new Gauge32(3000000001L), sent[1].getVariable());
        assertEquals(new TimeTicks(3000000002L), sent[2].getVariable());

        // A reply with a null or an exception value still converts, those bindings with no value.
        VarbindList reply = Converter.convertToSMCVarBindList(new VariableBinding[] {
            new VariableBinding(new OID("1.3.6.1.4.1.9.1"), new Null()),
            new VariableBinding(new OID("1.3.6.1.4.1.9.2"), Null.noSuchInstance), sent[1]});
        // The reply list keeps the order of the array, so the three next calls read the bindings
        // in turn.
        VarbindList.Iterator it = reply.iterator();
        assertNull(it.next().getAsnValue());
        assertNull(it.next().getAsnValue());
        // sent[1] is fed back, so the Gauge32 from the first conversion returns the long it
        // started from.
        assertEquals(3000000001L, it.next().getAsnValue().getVal());
    }
}
