/*
 * Builds Unix install parameters from CLI values that give the V3 protocols in lower case. It
 * validates them, applies them to a loopback node, and also extracts them straight from the CLI
 * map. Both paths must give the SHA authentication and DES privacy types.
 */
package com.velvedex.smconfig.itm.ssm.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.core.snmp.SNMPConnection;
import com.velvedex.smconfig.itm.core.snmp.SNMPV3User;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3AuthenticationType;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3PrivacyType;
import com.velvedex.smconfig.itm.ssm.SSMNode;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SSMInstallParametersTest {

    @Test
    void v3ProtocolsThatValidateInLowerCaseAreTheOnesUsed() throws Exception {
        Map<String, String> cli = new HashMap<String, String>();
        cli.put("DISABLE_SNMPV1", "y");
        cli.put("DISABLE_SNMPV2", "y");
        cli.put("V3USER", "itmuser");
        // Lower case here must still map to the upper case enum constants.
        cli.put("V3AUTHPROTOCOL", "sha");
        cli.put("V3AUTHPASSWORD", "authpassword");
        cli.put("V3PRIVPROTOCOL", "des");
        cli.put("V3PRIVPASSWORD", "privpassword");
        UnixSSMInstallParameters params = new UnixSSMInstallParameters(cli);
        // Validation runs first, so only values that pass it reach setupSnmpForNode.
        params.validate();

        SSMNode node = new SSMNode(new IPAddress(InetAddress.getLoopbackAddress()));
        // The node is given an empty connection first, and the V3 user checked afterwards is read
        // back from it.
        node.setSNMPConnection(new SNMPConnection());
        params.setupSnmpForNode(node);
        // Checks the node's user and the user extracted directly from the CLI map, so the two
        // paths cannot disagree.
        for (SNMPV3User user : new SNMPV3User[] {node.getSNMPConnection().getV3User(),
                SSMInstallParameters.extractSNMPSettingsFromInstallCLI(cli).getV3User()}) {
            assertEquals(SnmpV3AuthenticationType.SHA, user.getAuthType());
            assertEquals(SnmpV3PrivacyType.DES, user.getPrivType());
        }
    }
}
