package com.velvedex.smconfig.itm.ssm.config;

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
import com.velvedex.smconfig.itm.services.snmp.ISNMPService;
import com.velvedex.smconfig.itm.services.snmp.SNMPException;
import com.velvedex.smconfig.itm.services.snmp.SNMPTimeoutException;
import com.velvedex.smconfig.itm.ssm.SSMNode;
import com.velvedex.smconfig.itm.task.ManagementErrorIdentifier;
import com.velvedex.smconfig.itm.task.ManagementException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class to configure the SNMP settings on an SSM agent.
 */
public class SNMPSettingsConfigurator
{

    private static final transient Log logger = LogFactory.getLog(SNMPSettingsConfigurator.class);

    /**
     * The configSave varbind, specifying that the SSM config should be saved
     */
    private static final Varbind CONFIGSAVE = new Varbind(new ObjectId(".1.3.6.1.4.1.1977.1.3.2.0"), new AsnValue(AsnType.ASN_INTEGER, new Long(
            1)));

    /**
     * A getable varbind, used to poll
     */
    private static final Varbind AGENTBUILDDATE = new Varbind(new ObjectId(".1.3.6.1.4.1.1977.1.1.1.3.0"), null);

    public SNMPSettingsConfigurator(SSMNode node, ISNMPService snmpModule)
    {
        _node = node;
        _snmpModule = snmpModule;
        _cons = new ConsoleCommand();
        _currentConfig = new SSMConfiguration(_cons, _node, _snmpModule);
    }

    /**
     * Configures the SNMP settings for an SSMNode
     *
     * @param connection
     *            The SNMPConnection for the SSMNode will be configured
     * @param flush
     *            If true, all communities/users not including the current
     *            community/user will be removed.
     * @throws com.velvedex.smconfig.itm.task.ManagementException
     * @see SNMPConnection
     */
    public void configure(SNMPConnection connection, boolean flush) throws ManagementException
    {
        // The session is opened with the node's current connection, not the one being configured.
        // The state is refreshed before anything is pushed, because pushConfiguration and
        // flushConfiguration both read the inivars, users and communities it holds.
        try
        {
            // 1 open a command line session
            if (!_cons.openSession(_node.getIPAddress(), _node.getSNMPConnection(), _snmpModule))
            {
                throw ManagementException.createSNMPError("configure", null);
            }
            // 2 get current (and static) SSM configuration
            _currentConfig.refreshState();

            // 4 push (and save) the configuration
            pushConfiguration(connection, flush);
            // 5 do any flushing of the config
            if (flush)
            {
                flushConfiguration(connection);
            }
        }
        // DO NOT CATCH and WRAP ManagementExceptions
        catch (ManagementException e)
        {
            // Rethrown unchanged so the finally block still closes the session. Runtime exceptions
            // also pass through without being wrapped.
            throw e;
        }
        finally
        {
            // Close only if open, so a failed openSession does not lead to a close on an inactive
            // console.
            if (_cons.isActive())
            {
                _cons.closeSession();
            }
        }
    }

    /**
     * Changes a port a SSM agent is being polled on.
     *
     * @param port
     *            The port that SNMP traffic will be polled on.
     *
     * @throws com.velvedex.smconfig.itm.task.ManagementException
     */
    public void changePort(int port) throws ManagementException
    {
        try
        {
            if (_node == null)
            {
                throw ManagementException.createSNMPError("changePort", null);
            }

            // open a command line session
            if (!_cons.openSession(_node.getIPAddress(), _node.getSNMPConnection(), _snmpModule))
            {
                throw ManagementException.createSNMPError("changePort", null);
            }

            // The old port is used only in log and error text, with "n/a" when the node has no
            // connection.
            String oldPort = (_node.getSNMPConnection() != null) ? Integer.toString(
                    _node.getSNMPConnection().getPort()) : "n/a";

            // 1. change the port by setting the init var
            if (!_cons.runCommand("set inivar UdpPort=" + port, new ArrayList()))
            {
                logger.debug("Could not change port ('set inivar') from " + oldPort + " to " + Integer.toString(port));
                throw new ManagementException(ManagementErrorIdentifier.C_CHANGE_PORT_FAILED, new String[] {
                        oldPort, Integer.toString(port)
                });
            }

            // 2. reboot the agent
            _cons.runCommand("coldboot", new ArrayList());

            // 3. use the new port to communicate with the agent
            SNMPConnection newDetails = _node.getSNMPConnection().copy();
            newDetails.setPort(port);

            // After the cold boot the agent must answer on the new port. Only then is the node's
            // stored connection switched to it.
            if (!pollAgent(newDetails))
            {
                logger.debug("Could not detect '" + _node.getIPAddress() + "' agent cold reboot after changing port from "
                        + oldPort + " to " + Integer.toString(port));
                throw new ManagementException(ManagementErrorIdentifier.C_COLD_REBOOT_FAILED, new String[] {
                        oldPort, Integer.toString(port)
                });
            }
            _node.setSNMPConnection(newDetails);
        }
        catch (ManagementException e)
        {
            throw e;
        }
        finally
        {
            if (_cons.isActive())
            {
                _cons.closeSession();
            }
        }

    }

    /**
     * Pushes the configuration to the SSM instance
     *
     * @param connection
     *            The SNMPConnection containing the settings to be configured.
     */
    private void pushConfiguration(SNMPConnection connection, boolean flush) throws ManagementException
    {
        ArrayList temp = new ArrayList();

        if (connection.getSnmpVersion() != SNMPVersion.V3)
        {
            String comm = connection.getCommunity();

            if (!_cons.runCommand("community add all " + comm + " rc", temp))
            {
                throw ManagementException.createAddCommunityFailed(_node.getSNMPConnection(), comm);
            }

            // save the config
            VarbindList varbinds = new VarbindList();
            varbinds.add(CONFIGSAVE);
            try
            {
                // The save is sent with the node's existing connection, because the community just
                // added is not yet the one the node is polled with.
                _snmpModule.snmpSet(_node.getIPAddress(), _node.getSNMPConnection(), varbinds);
            }
            catch (SNMPException e)
            {
                throw ManagementException.createSNMPError("pushConfiguration/configsave", e);
            }
        }
        else
        {
            SNMPV3User newUser = connection.getV3User();
            // When the new user has the same name as the V3 user this session is logged in as,
            // that user cannot be removed and re-added over its own session, so replaceUser swaps
            // it through a temporary user.
            if (_node.getSNMPConnection().getSnmpVersion() == SNMPVersion.V3
                    && _node.getSNMPConnection().getV3User().getUserName().equals(newUser.getUserName()))
            {
                replaceUser(newUser, connection);
            }
            else
            {
                List cmds = new ArrayList();
                String currentDisable = _currentConfig.getInivar("DisableVACM");
                // A missing DisableVACM inivar is treated the same as true, so VACM is explicitly
                // enabled before any V3 user is added.
                if (currentDisable == null || currentDisable.compareToIgnoreCase("true") == 0)
                {
                    cmds.add("set inivar DisableVACM=false");
                }

                // An existing user of the same name is removed first, so the add commands that
                // follow recreate it with the new settings.
                if (_currentConfig.getUsers().contains(newUser.getUserName()))
                {
                    cmds.addAll(SNMPUtils.createRemoveUserVacmCommand(newUser.getUserName()));
                }
                cmds.addAll(SNMPUtils.createAddUserVacmCommands(newUser));
                cmds.add("set restore on");
                cmds.add("config save");
                if (!_cons.runCommand(cmds, temp))
                {
                    throw ManagementException.createAddV3UserFailed(_node.getSNMPConnection(), newUser.getUserName());
                }
            }
        }

        // The version is enabled only when the state read before the push shows it disabled.
        if (!_currentConfig.isVersionEnabled(connection.getSnmpVersion()))
        {
            if (connection.getSnmpVersion() == SNMPVersion.V2C)
            {
                // V2C is spelled out separately because its inivar is named DisableV2.
                if (!_cons.runCommand("set inivar DisableV2=false", temp))
                {
                    throw ManagementException.createSNMPError("pushConfiguration/enableversion", null);
                }
            }
            else if (!_cons.runCommand("set inivar Disable" + connection.getSnmpVersion().toString() + "=false", temp))
            {
                throw ManagementException.createSNMPError("pushConfiguration/enableversion", null);
            }
        }
    }

    /**
     * Flushes the configuration removing all elements except those needed for
     * the passed in snmpconnection
     *
     * @param connection
     *            The snmp connection that should be flushed.
     */
    private void flushConfiguration(SNMPConnection connection) throws ManagementException
    {

        // These sets start as everything present and end up holding what will be removed. Only
        // the connection's own community or user is taken out of them. They come from the state
        // read before the push.
        Set removeComms = new HashSet(_currentConfig.getCommunities());
        Set removeUsers = new HashSet(_currentConfig.getUsers());

        if (connection.getSnmpVersion() != SNMPVersion.V3)
        {
            removeComms.remove(connection.getCommunity());
        }
        else
        {
            removeUsers.remove(connection.getV3User().getUserName());
        }

        List commands = new ArrayList();

        for (Iterator iter = removeComms.iterator(); iter.hasNext();)
        {
            commands.add("community remove all " + iter.next());
        }

        for (Iterator iter = removeUsers.iterator(); iter.hasNext();)
        {
            commands.addAll(SNMPUtils.createRemoveUserVacmCommand((String) iter.next()));
        }

        // Only the connection's version is left enabled. The other two are disabled.
        if (connection.getSnmpVersion() == SNMPVersion.V1)
        {
            commands.add("set inivar DisableV1=false");
            commands.add("set inivar DisableV2=true");
            commands.add("set inivar DisableV3=true");
        }
        else if (connection.getSnmpVersion() == SNMPVersion.V2C)
        {
            commands.add("set inivar DisableV1=true");
            commands.add("set inivar DisableV2=false");
            commands.add("set inivar DisableV3=true");
        }
        else
        {
            commands.add("set inivar DisableV1=true");
            commands.add("set inivar DisableV2=true");
            commands.add("set inivar DisableV3=false");
        }
        commands.add("config save");
        if (!_cons.runCommand(commands, new ArrayList()))
        {
            throw ManagementException.createSNMPError("flushConfiguration", null);
        }
    }

    /**
     * Replaces the same user with a different authentication/privacy setting
     *
     * @param v3User
     *            The new user configuration
     * @param connection
     *            The snmpconnection
     * @throws ManagementException
     */
    private void replaceUser(SNMPV3User v3User, SNMPConnection connection) throws ManagementException
    {
        // The replacement runs in three sessions. First, with the current credentials, a temporary
        // user is added. Second, as the temporary user, the target user is removed and re-added
        // with its new settings. Third, with the new connection, the temporary user is removed and
        // the config is saved.
        ArrayList temp = new ArrayList();

        // The random passwords are 10 characters, so they pass the 8-character minimum that
        // SNMPUtils applies to auth and privacy passwords.
        SNMPV3User tempUser = new SNMPV3User();
        tempUser.setUserName("tempUser");
        tempUser.setAuthType(SnmpV3AuthenticationType.MD5);
        tempUser.setAuthPass(randomString());
        tempUser.setPrivType(SnmpV3PrivacyType.DES);
        tempUser.setPrivPass(randomString());

        // make a temp user and connection
        SNMPConnection tempConnection = _node.getSNMPConnection().copy();
        tempConnection.setV3User(tempUser);

        List cmds = new ArrayList();
        cmds.addAll(SNMPUtils.createAddUserVacmCommands(tempUser));

        if (!_cons.runCommand(cmds, temp))
        {
            throw ManagementException.createSNMPError("replaceUser1", null);
        }
        // The session has to be closed before it is reopened with the temporary user's
        // credentials.
        _cons.closeSession();

        if (!_cons.openSession(_node.getIPAddress(), tempConnection, _snmpModule))
        {
            throw ManagementException.createSNMPError("replaceUser2", null);
        }

        cmds.clear();
        cmds.addAll(SNMPUtils.createRemoveUserVacmCommand(v3User.getUserName()));
        cmds.addAll(SNMPUtils.createAddUserVacmCommands(v3User));

        if (!_cons.runCommand(cmds, temp))
        {
            throw ManagementException.createSNMPError("replaceUser3", null);
        }
        _cons.closeSession();

        // Opening with the new connection also proves that the replaced user's new settings work
        // before the temporary user is removed.
        if (!_cons.openSession(_node.getIPAddress(), connection, _snmpModule))
        {
            throw ManagementException.createSNMPError("replaceUser4", null);
        }

        cmds.clear();
        cmds.addAll(SNMPUtils.createRemoveUserVacmCommand(tempUser.getUserName()));
        cmds.add("set restore on");
        cmds.add("config save");

        if (!_cons.runCommand(cmds, temp))
        {
            throw ManagementException.createSNMPError("replaceUser5", null);
        }

    }

    /**
     * Polls a node, using the passed in connection, to see if the node is alive
     * on that port and still an SSM agent.
     *
     * @param connection
     *            The SNMPConnection used to poll
     * @return True if there is a reply.
     * @throws com.velvedex.smconfig.itm.task.ManagementException
     */

    private boolean pollAgent(SNMPConnection connection) throws ManagementException
    {
        VarbindList list = new VarbindList();
        boolean pollResponded = false;

        // A copy is used so the caller's connection keeps its own retries and timeout.
        connection = connection.copy();
        // The retry count also bounds the loop below. With 5, the method gives up after 5 timeouts
        // and returns false.
        connection.setRetries(5);
        connection.setTimeout(5);

        // Attempt to poll the node, up to 5 times
        for (int attempt = 0; attempt < connection.getRetries(); attempt++)
        {
            try
            {
                list.clear();
                list.add(AGENTBUILDDATE);

                _snmpModule.snmpGet(_node.getIPAddress(), connection, list);
                pollResponded = true;
                break;
            }
            catch (SNMPTimeoutException te)
            {
                logger.debug("Attempt " + attempt + " out of " + connection.getRetries() + " failed");
                continue; // on timeout, retry
            }
            catch (SNMPException e)
            {
                // Only timeouts are retried. Any other SNMP error ends the polling at once.
                throw ManagementException.createSNMPError("pollAgent", e);
            }
        }
        return pollResponded;
    }

    /**
     * @return a 10 character random alpha string
     */
    private String randomString()
    {
        Random random = new SecureRandom();
        String retval = new String();
        int mod = 25;
        for (int i = 0; i < 10; i++)
        {
            // nextInt() % 25 ranges from -24 to 24, and the sign is dropped, so 97 plus the result
            // gives 'a' to 'y'. For example, -53 % 25 = -3, which becomes 3 and then 'd'.
            int ch = random.nextInt() % mod;
            if (ch < 0)
            {
                ch = -ch;
            }
            retval += (char) (ch + 97);
        }
        return retval;
    }

    /** The snmp module used to actually communicate on the network */
    private ISNMPService _snmpModule;

    /** A command console used to send configuration commands. */
    private ConsoleCommand _cons;

    /** The current and static configuration of an SSM */
    private SSMConfiguration _currentConfig;

    /** The node */
    private SSMNode _node;

}
