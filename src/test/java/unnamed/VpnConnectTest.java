package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.comm.data.ProjectLink;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import plc.StandInPlc;
import vpn.CloudStandIn;
import vpn.VpnClientStandIn;

/**
 * Connecting to a VPN link through ModuleConnector, as a user drives the sign-in and VPN dialogs,
 * against the cloud and VPN client stand-ins. The tests run in order: the first needs no token yet.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VpnConnectTest
{
    static final String USER = "ann@example.com", PASSWORD = "secret";
    static CloudStandIn cloud;
    static VpnClientStandIn vpnClient;
    static String home;
    static StandInPlc plc;
    static int plcPort;

    @BeforeAll
    static void startStandIns() throws Exception
    {
        home = System.getProperty("user.home");
        // Saved credentials and the user_sl file go into this temporary folder rather than the
        // real home.
        System.setProperty("user.home", Files.createTempDirectory("vpn-home").toString());
        cloud = new CloudStandIn(0, USER, PASSWORD);
        // The connection records repeat these agent fields; test 3 puts 1 instead of 2 last and is
        // refused for its platform version.
        cloud.addAgent("C1", "Plant", "A1", "Router", 2);
        System.setProperty("cloud.url", "http://127.0.0.1:" + cloud.open() + "/");
        vpnClient = new VpnClientStandIn(0);
        System.setProperty("vpn.client.url", "https://localhost:" + vpnClient.open() + "/");
        plc = new StandInPlc();
        plc.discoveryPort = -1;
        plc.start();
        plcPort = plc.port;
    }

    @AfterAll
    static void stopStandIns() throws Exception
    {
        cloud.close();
        vpnClient.close();
        plc.stop();
        System.setProperty("user.home", home);
    }

    @Test
    @Order(1)
    void wrongPasswordIsRefusedAndCancellingTheLoginReturnsFalse() throws Exception
    {
        // connectModule blocks until its dialogs are answered, so it runs on its own thread and
        // the test answers them from here.
        CompletableFuture<Boolean> result = connect("127.0.0.1," + plcPort + ",C1,Plant,A1,Router,2");
        LoginDialog login = await(LoginDialog.class, null);
        signIn(login, "wrong", false);
        // A wrong password brings an Unauthorized message. Once it is acknowledged and the login
        // is hidden, a Login Missing question follows, and cancelling that makes the connect
        // return false.
        JOptionPane refused = optionPane(await(Dialog.class, "Unauthorized"));
        assertTrue(refused.getMessage().toString().startsWith("Invalid e-mail address or password."));
        refused.setValue(JOptionPane.OK_OPTION);
        EventQueue.invokeAndWait(() -> login.setVisible(false));
        optionPane(await(Dialog.class, "Login Missing")).setValue(JOptionPane.CANCEL_OPTION);
        assertFalse(result.get(10, TimeUnit.SECONDS));
        // The VPN client was never asked to connect.
        assertEquals("idle", vpnClient.getStatus());
    }

    @Test
    @Order(2)
    void signInConnectsTheVpnAndThePlcBehindIt() throws Exception
    {
        CompletableFuture<Boolean> result = connect("127.0.0.1," + plcPort + ",C1,Plant,A1,Router,2");
        LoginDialog login = await(LoginDialog.class, null);
        // The VPN dialog, which owns the login, shows the PLC found on the event thread.
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        find(login.getOwner(), JButton.class, b -> "Cancel".equals(b.getText()))
            .addPropertyChangeListener("text", e -> onEventThread.add(EventQueue.isDispatchThread()));
        // With the box ticked, the credentials are stored and loadCredentials returns them below.
        signIn(login, PASSWORD, true);
        assertTrue(result.get(20, TimeUnit.SECONDS));
        assertEquals(List.of(true), onEventThread);
        assertEquals("connected", vpnClient.getStatus());
        assertEquals("A1", vpnClient.getAgentId());
        String[] saved = VpnCredentialsManager.getInstance().loadCredentials();
        assertEquals(USER, saved[0]);
        assertEquals(PASSWORD, saved[1]);
        // user_sl is looked for beside the default link file.
        assertTrue(new File(ProjectLink.defaultFile().getParentFile(), "user_sl").exists());
        ProjectLink connected = ConnectionRegistry.getInstance().getConnectedModule();
        assertEquals(plc.name, connected.getDisplayName());

        // Disconnecting the CPU closes the VPN.
        assertTrue(connector().connectModule(null, true));
        assertNull(ConnectionRegistry.getInstance().getConnectedModule());
        await(() -> "idle".equals(vpnClient.getStatus()));
    }

    @Test
    @Order(3)
    void anAgentOfAnUnsupportedPlatformVersionIsNotConnected() throws Exception
    {
        // The test answers no login dialog, so it signs in through the manager first.
        assertNotNull(VpnCredentialsManager.getInstance().login(USER, PASSWORD, null, false));
        CompletableFuture<Boolean> result = connect("127.0.0.1," + plcPort + ",C1,Plant,A1,Router,1");
        // The record names platform version 1, so the connect is refused. After the message, the
        // VPN dialog stays open until Cancel is clicked.
        JOptionPane message = optionPane(await(Dialog.class, "Cloud Version"));
        assertTrue(message.getMessage().toString().endsWith("Please migrate the device to version 2 of the platform."));
        message.setValue(JOptionPane.OK_OPTION);
        click(await(VpnConnectDialog.class, null), "Cancel");
        assertFalse(result.get(10, TimeUnit.SECONDS));
        // No agent was ever connected through the VPN client.
        assertNull(vpnClient.getAgentId());
    }

    @Test
    @Order(4)
    void aDialogClosedForAMissingVpnClientGetsNoStatusOfTheNextConnection() throws Exception
    {
        int port = URI.create(System.getProperty("vpn.client.url")).getPort();
        vpnClient.close();
        CompletableFuture<Boolean> result = connect("127.0.0.1," + plcPort + ",C1,Plant,A1,Router,2");
        Dialog missing = await(Dialog.class, "Missing VPN Client");
        // The message about the missing client is owned by the VPN dialog, which is kept to check
        // later that it hears nothing of the next connection.
        VpnConnectDialog closed = (VpnConnectDialog) missing.getOwner();
        optionPane(missing).setValue(JOptionPane.OK_OPTION);
        assertFalse(result.get(10, TimeUnit.SECONDS));

        vpnClient = new VpnClientStandIn(port);
        vpnClient.open();
        assertTrue(connect("127.0.0.1," + plcPort + ",C1,Plant,A1,Router,2").get(20, TimeUnit.SECONDS));
        // The closed dialog's log must still be empty after a full, successful connection.
        assertEquals("", closed.log.toString());
        assertTrue(connector().connectModule(null, true));
        await(() -> "idle".equals(vpnClient.getStatus()));
    }

    static ModuleConnector connector()
    {
        // A new connector for each call, whose getConnectMode gives the current version id as an
        // int.
        return new ModuleConnector()
        {
            @Override
            protected int getConnectMode()
            {
                return VersionRegistry.getCurrentVersionId().getIntValue();
            }
        };
    }

    static CompletableFuture<Boolean> connect(String record)
    {
        // Parses the record into a new link and starts connectModule for it on the common pool;
        // the future yields its true or false.
        ProjectLink link = new ProjectLink();
        link.parseLine(record);
        return CompletableFuture.supplyAsync(() -> connector().connectModule(link, true));
    }

    static void signIn(LoginDialog login, String password, boolean save) throws Exception
    {
        EventQueue.invokeAndWait(() -> {
            // JPasswordField extends JTextField, so it is excluded to get the e-mail field. All
            // three fields are set on the event thread before Login is clicked.
            find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText(USER);
            find(login, JPasswordField.class, f -> true).setText(password);
            find(login, JCheckBox.class, b -> true).setSelected(save);
        });
        click(login, "Login");
    }

    static void click(Container root, String text) throws Exception
    {
        // With no button of that text, find gives null, and the method reference throws
        // NullPointerException before anything runs on the event thread.
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        EventQueue.invokeAndWait(button::doClick);
    }

    static JOptionPane optionPane(Dialog dialog)
    {
        // The first option pane in the dialog; setting a value on it, as the tests do, answers
        // that dialog.
        return find(dialog, JOptionPane.class, p -> true);
    }

    /** Waits for a showing window of the type, with a title ending in titleEnd unless that is null. */
    static <T extends Window> T await(Class<T> type, String titleEnd) throws Exception
    {
        // Of several matching windows, the last in getWindows order is kept. A non-null titleEnd
        // casts to Dialog, so it suits only dialog types.
        Window[] found = new Window[1];
        await(() -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && (titleEnd == null || ((Dialog) w).getTitle().endsWith(titleEnd)))
                    found[0] = w;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    static void await(java.util.function.BooleanSupplier condition) throws Exception
    {
        // Up to 200 checks 50 ms apart, about 10 seconds, then a last check whose failure reports
        // timed out.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test)
    {
        // Depth first, the component itself before its children; the first match wins, and null
        // comes back when nothing matches.
        if (type.isInstance(c) && test.test(type.cast(c)))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                T t = find(child, type, test);
                if (t != null)
                    return t;
            }
        return null;
    }
}
