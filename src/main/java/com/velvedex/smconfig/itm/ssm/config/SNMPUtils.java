package com.velvedex.smconfig.itm.ssm.config;

import com.velvedex.smconfig.itm.core.IPAddress;
import com.velvedex.smconfig.itm.core.snmp.AsnType;
import com.velvedex.smconfig.itm.core.snmp.AsnValue;
import com.velvedex.smconfig.itm.core.snmp.ObjectId;
import com.velvedex.smconfig.itm.core.snmp.SNMPV3User;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3AuthenticationType;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3PrivacyType;
import com.velvedex.smconfig.itm.core.snmp.SnmpV3SecurityLevel;
import com.velvedex.smconfig.itm.core.snmp.Varbind;
import com.velvedex.smconfig.itm.core.snmp.VarbindList;
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.ManagementException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class to aid in configuring the SNMP settings on an SSM agent.
 */
public class SNMPUtils
{

    private static final transient Log logger = LogFactory.getLog(SNMPUtils.class);

    /**
     * AsnValue that causes a row in an snmp table to be removed.
     */
    private static final AsnValue DESTROYROW = new AsnValue(AsnType.ASN_INTEGER, new Long(6));

    /**
     * Constructs an snmp console command to add a user to the SSM node
     *
     * @param newUser
     *            The V3 user to be added.
     * @return The command or null if the configuration is invalid
     */
    private static String createAddUserCommand(SNMPV3User newUser)
    {
        // Returns null for a null user, a null or empty name, or invalid security parameters. The
        // caller turns null into C_INVALID_V3USER.
        String cmd = null;
        if (newUser != null && newUser.getUserName() != null && newUser.getUserName().length() > 0)
        {
            StringBuffer cmdBuff = new StringBuffer("user add " + newUser.getUserName());
            if (createUserParams(newUser, cmdBuff))
            {
                cmd = cmdBuff.toString();
            }
        }
        return cmd;
    }

    /**
     * Appends to buffer the security settings for the user
     *
     * @param newUser
     * @param cmdBuff
     */
    private static boolean createUserParams(SNMPV3User newUser, StringBuffer cmdBuff)
    {

        // Privacy is only looked at when authentication is not NONE, so a privacy setting on a
        // NONE-auth user is ignored. The length check uses the trimmed password but appends it
        // untrimmed. On false, anything already appended is left in the buffer, and both callers
        // then discard it.
        if (!SnmpV3AuthenticationType.NONE.equals(newUser.getAuthType()))
        {
            if (newUser.getAuthPass() == null)
            {
                logger.error("Snmp Settings Configuration: "
                        + "Authentication type was required but no password supplied");
                return false;
            }
            if (newUser.getAuthPass().trim().length() < 8)
            {
                logger.error("Snmp Settings Configuration: "
                        + "Authentication password has less than 8 characters.");
                return false;
            }
            cmdBuff.append(" " + newUser.getAuthType().toString() + " " + newUser.getAuthPass());
            if (!SnmpV3PrivacyType.NONE.equals(newUser.getPrivType()))
            {
                if (newUser.getPrivPass() == null)
                {
                    logger.error("Snmp Settings Configuration: " + "Privacy Type was required but no password supplied");
                    return false;
                }

                if (newUser.getPrivPass().trim().length() < 8)
                {
                    logger.error("Snmp Settings Conmfiguration: "
                            + "Privacy password has less than 8 characters.");
                    return false;
                }
                cmdBuff.append(" " + newUser.getPrivType().toString() + " " + newUser.getPrivPass());
            }
        }
        return true;
    }

    /**
     * @param newUser
     *            to add.
     * @throws com.velvedex.smconfig.itm.task.ManagementException
     * @return the commands required to add the user to the ssm
     */
    public static List<String> createAddUserVacmCommands(SNMPV3User newUser) throws ManagementException
    {
        List cmds = new ArrayList();
        String cmd = createAddUserCommand(newUser);

        if (cmd != null)
        {
            cmds.add(cmd);
            // The group name is the user name plus "Group", for example "bob" gives "bobGroup".
            // createRemoveUserVacmCommand relies on the same naming to find what to remove.
            String groupName = newUser.getUserName() + SNMPUtils.DEFAULT_GROUP_SUFFIX;
            cmds.add("vacm add group " + groupName + " " + newUser.getUserName() + " usm");
            // The entry's security level is derived from the user's auth and privacy settings. The
            // same view name is given for all three view fields.
            cmds.add("vacm add entry " + groupName + " usm " + newUser.deriveSecurityLevel().getDisplayString() + " "
                    + SNMPUtils.DEFAULT_VIEW_NAME + " " + SNMPUtils.DEFAULT_VIEW_NAME + " "
                    + SNMPUtils.DEFAULT_VIEW_NAME);
            // Every user shares the single view named by DEFAULT_VIEW_NAME, rooted at .1.
            cmds.add("vacm add view " + SNMPUtils.DEFAULT_VIEW_NAME + " .1 included");
        }
        else
        {
            throw new ManagementException(ManagementErrorIdentifier.C_INVALID_V3USER, new String[] {
                    (newUser != null) ? newUser.getUserName() : null
            });
        }
        return cmds;
    }

    /**
     * Returns a list commands that will add the specified user to the remote
     * node.
     *
     * @param newUser
     *            The user to add.
     * @param remoteHost
     *            The remote node that the user will be added to.
     * @throws com.velvedex.smconfig.itm.task.ManagementException
     * @see SNMPV3User
     * @return a list of strings that is the commands to execute
     */
    public static List<String> createRemoteAddUserVacmCommands(SNMPV3User newUser, String remoteHost) throws ManagementException
    {
        List cmds = new ArrayList();

        if (newUser != null && newUser.getUserName() != null && newUser.getUserName().length() > 0)
        {
            // This is the same command sequence as createAddUserVacmCommands, except the user is
            // added for remoteHost. Unlike the local version, a null user or empty name throws
            // with the name "NULL" instead of failing on the null.
            StringBuffer cmdBuff = new StringBuffer("user remote add " + remoteHost + " " + newUser.getUserName());
            if (createUserParams(newUser, cmdBuff))
            {
                cmds.add(cmdBuff.toString());
                String groupName = newUser.getUserName() + SNMPUtils.DEFAULT_GROUP_SUFFIX;
                cmds.add("vacm add group " + groupName + " " + newUser.getUserName() + " usm");
                cmds.add("vacm add entry " + groupName + " usm " + newUser.deriveSecurityLevel().getDisplayString()
                        + " " + SNMPUtils.DEFAULT_VIEW_NAME + " " + SNMPUtils.DEFAULT_VIEW_NAME + " "
                        + SNMPUtils.DEFAULT_VIEW_NAME);
                cmds.add("vacm add view " + SNMPUtils.DEFAULT_VIEW_NAME + " .1 included");
            }
            else
            {
                throw new ManagementException(ManagementErrorIdentifier.C_INVALID_V3USER, new String[] {
                        newUser.getUserName()
                });
            }
        }
        else
        {
            String userName = (newUser != null && newUser.getUserName() != null) ? newUser.getUserName() : "NULL";
            throw new ManagementException(ManagementErrorIdentifier.C_INVALID_V3USER, new String[] {
                    userName
            });
        }
        return cmds;
    }

    /**
     * Creates the sequence of commands needed to remove a user
     *
     * @param userName
     *            The user to remove
     */
    public static List<String> createRemoveUserVacmCommand(String userName)
    {
        List cmd = new ArrayList();
        String groupName = userName + DEFAULT_GROUP_SUFFIX;

        cmd.add("user remove " + userName);
        // An entry is removed for each of the three security levels, because the level the user
        // was created with is not known here. The shared view is left in place, since other users
        // point at it.
        cmd.add("vacm remove entry " + groupName + " usm  " + SnmpV3SecurityLevel.NOAUTHNOPRIV.getDisplayString());
        cmd.add("vacm remove entry " + groupName + " usm  " + SnmpV3SecurityLevel.AUTHNOPRIV.getDisplayString());
        cmd.add("vacm remove entry " + groupName + " usm  " + SnmpV3SecurityLevel.AUTHPRIV.getDisplayString());
        cmd.add("vacm remove group " + groupName + " " + userName + " usm");
        return cmd;
    }

    /**
     * Completely empties the table pointed to by the table object id.
     *
     * @param node
     *            The node insance
     * @param snmpModule
     *            The SNMP module used to perform get/sets
     * @param tableoId
     *            The object id of a table
     * @throws com.velvedex.smconfig.itm.services.snmp.SNMPException
     */
    public static void emptyTable(SSMNode node, ISNMPService snmpModule, ObjectId tableoId) throws SNMPException
    {
        Varbind getVar = new Varbind(tableoId, null);

        VarbindList getList = new VarbindList();
        getList.add(getVar);

        // The walk fills getList with one varbind per row of the table.
        snmpModule.snmpWalk(node.getIPAddress(), node.getSNMPConnection(), getList);
        if (getList.size() > 0)
        {
            for (VarbindList.Iterator iter = getList.iterator(); iter.hasNext();)
            {
                Varbind var = iter.next();
                // Every row is marked with DESTROYROW and all rows go out in a single set. An
                // empty table sends no set.
                var.setAsnValue(DESTROYROW);
            }
            snmpModule.snmpSet(node.getIPAddress(), node.getSNMPConnection(), getList);
        }

    }

    /**
     * Walks a table to find the next available index for adding a row. Next
     * available supposes that indexes are added in order and some values ( i.e
     * trans id's after they were added may be removed. I would expect using
     * this function that the table would continually grow or remain the same.
     *
     * @param node
     *            useful for network info
     * @param snmpModule
     *            The SNMP service used to do the get walk
     * @param testVarbind
     *            The varbind passed in should be the first column in the table.
     * @throws com.velvedex.smconfig.itm.task.ManagementException
     * @return the next available index.
     */
    public static long findNextIndex(SSMNode node, ISNMPService snmpModule, Varbind testVarbind) throws ManagementException
    {
        try
        {
            VarbindList list = new VarbindList();

            list.add(testVarbind);
            snmpModule.snmpWalk(node.getIPAddress(), node.getSNMPConnection(), list);
            long prevId = 1;
            for (VarbindList.Iterator i = list.iterator(); i.hasNext();)
            {
                Varbind next = i.next();
                // The last sub-ID of each row's OID is taken as its index, and the result is the
                // highest index plus one, never less than 1. For example, rows 1, 2 and 5 give 6,
                // and an empty table gives 1. Gaps are not reused.
                if (next.getObjectId().getSubID(next.getObjectId().size() - 1) >= prevId)
                {
                    prevId = next.getObjectId().getSubID(next.getObjectId().size() - 1) + 1;
                }
            }
            return prevId;
        }
        catch (SNMPException e)
        {
            throw ManagementException.createSNMPError("findNextIndex", e);
        }
    }

    /**
     * @param name
     *            a string to convert to an object ID
     * @return an object ID with one sub ID per character of the string
     */
    public static ObjectId convertStringToImpliedIndex(String name)
    {
        ObjectId oid = new ObjectId();
        for (int i = 0; i < name.length(); ++i)
        {
            // Each character's code becomes one sub-ID, with no length prefix. For example, "ab"
            // gives .97.98, and an empty string gives an empty OID.
            oid.addSubID(name.charAt(i));
        }
        return oid;
    }

    /**
     *
     * @param address
     *            The ip address
     * @param port
     *            The port
     * @return the address bytes followed by the high and low byte of the port
     */
    public static List<Short> convertAddressToOctetString(IPAddress address, int port)
    {
        List<Short> octets;
        byte[] addr = address.toByteArray();
        octets = new ArrayList<Short>(addr.length + 2);
        for (int i = 0; i < addr.length; ++i)
        {
            // The mask makes each signed byte unsigned. For example, byte -64 gives 192.
            octets.add(new Short((short) (addr[i] & (short) 0xFF)));
        }
        octets.add(new Short((short) ((port & 0xFF00) >> 8)));
        octets.add(new Short((short) (port & 0xFF)));

        return octets;
    }

    public static final String DEFAULT_GROUP_SUFFIX = "Group";
    public static final String DEFAULT_VIEW_NAME = "ITMView";
}
