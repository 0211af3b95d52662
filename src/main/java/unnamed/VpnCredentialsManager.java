/*
 * Keeps one lazily created instance that logs in to the cloud API, lists companies and agents,
 * caches the user token and sector, and stores login credentials on disk. Each network call first
 * runs ensureClient, which starts a shared HTTP client and runs cloud discovery; on failure it
 * resets the client so the next call retries. Credentials are kept in a file under the user's
 * home, with the username on the first line and, optionally, the encrypted password on the second;
 * loadCredentials reads that layout back. An AuthorizationException from a listing call clears the
 * cached token before being rethrown.
 */
package unnamed;

import com.renlalio.comm.data.AdcAgent;
import com.renlalio.comm.data.AdcCompany;
import com.renlalio.comm.data.AdcUserToken;
import com.renlalio.comm.data.support.AdcSector;
import com.renlalio.comm.service.internal.AuthorizationException;
import com.renlalio.comm.service.internal.CloudApiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class VpnCredentialsManager {
    private static final File credentialsFile = new File(new File(System.getProperty("user.home"), ".P3000"), "user_sl");
    /** The key text the saved password is encrypted with: the user's login name. */
    private static final String credentialsKey = System.getProperty("user.name");
    private static VpnCredentialsManager instance;
    /**
     * Shared by every call; null means not started or stopped, and ensureClient then builds a new
     * one.
     */
    private static HttpClient httpClient;
    private AdcUserToken userToken;
    private AdcSector sector;

    private VpnCredentialsManager() {
    }

    public static VpnCredentialsManager getInstance() {
        if (instance == null) {
            instance = new VpnCredentialsManager();
        }

        return instance;
    }

    public AdcUserToken getUserToken() {
        return this.userToken;
    }

    public void stopClient() {
        if (httpClient != null) {
            try {
                httpClient.stop();
            } catch (Exception e) {
                AppLog.logException(e);
            }

            // Nulled even if stop failed, so ensureClient creates a fresh client.
            httpClient = null;
        }

    }

    @SneakyThrows
    private void ensureClient() {
        if (httpClient == null) {
            SslContextFactory.Client ssl = new SslContextFactory.Client();
            httpClient = new HttpClient(ssl);

            try {
                httpClient.start();
                CloudApiClient.discover(httpClient);
            } catch (Exception e) {
                try {
                    httpClient.stop();
                } catch (Exception stopError) {
                    AppLog.logException(stopError);
                }

                // Cleared so the failed client is not reused; SneakyThrows lets the checked error
                // be rethrown without a throws clause.
                httpClient = null;
                AppLog.logException(e);
                throw e;
            }
        }

    }

    public AdcUserToken login(String username, String password, String oneTimePassword, boolean savePassword) {
        this.ensureClient();
        this.userToken = CloudApiClient.login(httpClient, username, password, oneTimePassword);
        // Credentials are saved only after a login that returns a token.
        if (this.userToken != null) {
            this.saveCredentials(username, password, savePassword);
        }

        return this.userToken;
    }

    public AdcCompany[] getCompanies(AdcUserToken userToken) throws AuthorizationException {
        this.ensureClient();

        try {
            return CloudApiClient.getCompanies(httpClient, userToken);
        } catch (AuthorizationException e) {
            // The rejected token is dropped, so getUserToken no longer returns it.
            this.userToken = null;
            throw e;
        }
    }

    public AdcAgent[] getAgents(AdcUserToken userToken, AdcCompany company) throws AuthorizationException {
        this.ensureClient();

        try {
            return CloudApiClient.getAgents(httpClient, userToken, company);
        } catch (AuthorizationException e) {
            this.userToken = null;
            throw e;
        }
    }

    private void saveCredentials(String username, String password, boolean savePassword) {
        credentialsFile.getParentFile().mkdirs();
        // PrintWriter truncates the file, so saving without the password also removes one saved
        // earlier.
        try (PrintWriter writer = new PrintWriter(credentialsFile)) {
            writer.println(username);
            if (savePassword) {
                // The password line is written with encrypt over the UTF-8 bytes and read back in
                // loadCredentials with decrypt.
                writer.println(CryptoUtil.encrypt(password.getBytes(StandardCharsets.UTF_8), CryptoUtil.encryptLegacy(credentialsKey)));
            }
        } catch (Exception e) {
            System.out.println("Error attempting to save VPN credentials: " + e.getMessage());
            AppLog.logException(e);
        }

    }

    public String[] loadCredentials() {
        // Empty strings stay in place for a missing file, a missing or blank second line, or an
        // error before a line is read.
        String[] creds = new String[]{"", ""};
        if (credentialsFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(credentialsFile))) {
                int lineCount = 0;

                String rawLine;
                while ((rawLine = reader.readLine()) != null) {
                    String line = rawLine.trim();
                    if (lineCount == 0) {
                        creds[0] = line;
                    } else if (lineCount == 1 && line.length() > 0) {
                        creds[1] = new String(CryptoUtil.decrypt(line, credentialsKey), StandardCharsets.UTF_8);
                    }
                    ++lineCount;
                }
            } catch (Exception e) {
                System.out.println("Error attempting to load VPN credentials: " + e.getMessage());
                AppLog.logException(e);
            }
        }

        return creds;
    }

    AdcSector getSector() {
        if (this.sector == null) {
            this.ensureClient();

            try {
                // On failure the sector stays null, the error is logged, and the next call tries
                // again.
                this.sector = CloudApiClient.getSector(httpClient);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        return this.sector;
    }
}
