/*
 * Checks UserAccountList's security rules on lists built from accounts made by the helper: when
 * isProjectSecure holds, how update() converts a list whose project version is below a limit, how
 * passwords are validated after that conversion, and that a list holding RuntimeMemSize entries
 * can be written with Java serialization. Each test builds its own list, so the tests share no
 * state.
 */
package com.renlalio.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class UserAccountListTest
{
    /**
     * Fills an account through its setters; the conversion test shows that accessMode 2 gives
     * Role.FULL.
     */
    private static UserAccount account(String name, String password, int accessMode)
    {
        UserAccount account = new UserAccount();
        account.setUserName(name);
        account.setPassword(password);
        account.setAccessMode(accessMode);
        return account;
    }

    @Test
    void projectIsSecureOnlyWithSecurityAndAccounts()
    {
        UserAccountList list = new UserAccountList();
        // A null list counts as not secure rather than throwing.
        assertFalse(UserAccountList.isProjectSecure(null));
        list.setSecurityEnabled(true);
        assertFalse(UserAccountList.isProjectSecure(list), "no accounts");
        list.addUserAccount(account("op", "x", 2));
        assertTrue(UserAccountList.isProjectSecure(list));
        assertFalse(UserAccountList.isLoggedIn(list));
    }

    @Test
    void convertedListValidatesTheOriginalPasswordOnly()
    {
        UserAccountList list = new UserAccountList();
        // This version is below the 0x04010002 of newerListsAreNotConverted, so update() converts
        // this list: it turns security on and stores the passwords in another form.
        list.setProjectVersion(0x04000000);
        list.getSecurityContext().setDownloadOption(true);
        list.addUserAccount(account("op", "secret", 2));
        list.addUserAccount(account("viewer", "look", 1));
        // Runs after both accounts are added, so both are converted.
        list.update();

        assertTrue(list.isSecurityEnabled());
        assertFalse(list.isProjectChangeAllowed(), "locked until a login");
        UserAccount op = list.getUserAccount("op");
        assertEquals(UserAccount.Role.FULL, op.getRoleEnum());
        assertNotEquals("secret", op.getPassword());
        assertFalse(list.validateUserAccount(op, "wrong"));
        assertTrue(list.validateUserAccount(op, "secret"));
        // Only after a successful validation are project changes allowed; the assertion above
        // checks the locked state before it.
        assertTrue(list.isProjectChangeAllowed());
        assertTrue(list.validateUserAccount(list.getUserAccount("viewer"), "look"), "one key for every account");
        // isPasswordChanged compares against the original text, not the stored form.
        assertFalse(list.isPasswordChanged(op, "secret"));
        assertTrue(list.isPasswordChanged(op, "other"));
    }

    @Test
    void listWithMemorySizesSerializes() throws Exception
    {
        UserAccountList list = new UserAccountList();
        list.getRtMemSizes().add(new UserAccountList.RuntimeMemSize(1, 64, 128));
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        // The test passes if writeObject does not throw, for example with NotSerializableException
        // for a RuntimeMemSize.
        out.writeObject(list);
    }

    @Test
    void newerListsAreNotConverted()
    {
        UserAccountList list = new UserAccountList();
        list.setProjectVersion(0x04010002);
        list.addUserAccount(account("op", "plain", 2));
        // With this higher version update() leaves security off and the password as typed.
        list.update();
        assertFalse(list.isSecurityEnabled());
        assertEquals("plain", list.getUserAccount("op").getPassword());
    }
}
