package unnamed;

import com.renlalio.comm.data.AdcUserToken;
import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.UserAccountList;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * Verbindungslogik für eine Baugruppe. Der Vorgang läuft in einem eigenen Thread ab:
 *
 *   1. Trennen einer bestehenden, anderen Verbindung
 *   2. Suche nach der gewünschten Baugruppe und Prüfung der CPU
 *   3. Abfrage der Benutzerliste
 *   4. Verbindungsaufbau zur Baugruppe
 */
public abstract class ModuleConnector implements BusyFlag {
	/**
	 * Beim Erzeugen aktives Fenster, dient als Besitzer der Dialoge.
	 */
	private Window activeWindow;

	/**
	 * Ergebnis des Verbindungsversuchs.
	 */
	private boolean success;

	/**
	 * Beschäftigt-Flagge für die Dauer des Verbindungsvorgangs.
	 */
	private boolean[] busyFlag = new boolean[1];

	/**
	 * Empfänger der Ergebnismeldungen.
	 */
	private ResultListener statusListener;

	/**
	 * Erzeugt den Anmeldedialog für eine Benutzerliste, oder null (kein Anmeldedialog).
	 */
	private BiFunction<UserAccountList, ProjectLink, UserLoginDialog> loginDialogFactory;

	/**
	 * Captures the window that is active at construction time. If no window is active,
	 * activeWindow stays null and is passed on as null to the dialog and to every listener call.
	 */
	public ModuleConnector() {
		// Bestimme das aktive Fenster
		activeWindow = Stream.of(Window.getWindows()).filter(
				window -> window.isActive()).findFirst().orElse(null);
	}

	/**
	 * Wie der Standardkonstruktor; bei eingeschalteter Sicherheit meldet sich der Benutzer über
	 * den Dialog der Fabrik an (siehe handleLoginResult).
	 *
	 * @param factory
	 *            Fabrik des Anmeldedialogs, oder null
	 */
	public ModuleConnector(BiFunction<UserAccountList, ProjectLink, UserLoginDialog> factory) {
		this();
		loginDialogFactory = factory;
	}

	/**
	 * Verbindet zur gewünschten Baugruppe. Eine bestehende Verbindung zu einer anderen
	 * Baugruppe wird vorher getrennt.
	 *
	 * @param destModule
	 *            Zielbaugruppe
	 * @param bWait
	 *            Schalter, ob die Methode bis zur Abarbeitung des Auftrags warten oder vorzeitig
	 *            zurückkehren soll
	 * @return Flagge "erfolgreich" beim Verbindungsabruf
	 */
	public boolean connectModule(ProjectLink destModule, boolean bWait) {
		final ProjectLink source;
		boolean result = false;

		// Reset first, so a cancelled selection or a failed run never reports the result of an
		// earlier call.
		success = result;

		// Bestimme die aktuell verbundene Baugruppe
		source = ConnectionRegistry.getInstance().getConnectedModule();

		// Only link kind 2 asks the user. The chosen entry is copied into destModule, so the
		// caller's object is changed in place.
		if (destModule != null && destModule != source && destModule.getLinkKind() == 2) {
			// Die Zielverbindung wird über einen Auswahldialog bestimmt
			AdcUserToken token = VpnCredentialsManager.getInstance().getUserToken();

			VpnConnectDialog dlgSelect = new VpnConnectDialog(activeWindow, token, destModule, true);

			dlgSelect.setVisible(true);

			ProjectLink selectedModule = dlgSelect.getFoundPlc();

			// Wenn keine Verbindung gewählt wurde, brechen wir ab
			if (selectedModule == null) {
             // A cancelled selection returns before busyFlag is set, so there is nothing to
             // release.
             return false;
          }

			// Übernimm die Angaben der gewählten Verbindung
			destModule.copyFrom(selectedModule);
		}

		// Bei einer neuen Verbindung wird vor dem Verbinden ein Hinweis gegeben (nicht im Headless-Betrieb)
		if (destModule != null && (source == null || source != destModule) &&
				!Boolean.toString(true).equalsIgnoreCase(System.getProperty("java.awt.headless"))) {
			onBeforeConnect(destModule);
		}

		// Set here rather than inside the thread, so waitWhileBusy cannot see a free flag before
		// the work has started. Every path below ends in finish, showError or onConnected, and
		// each of these clears the flag again.
		markBusy(busyFlag);

		// Der eigentliche Verbindungsvorgang läuft in einem eigenen Thread
		new Thread(() -> {
			// With no current connection, look up the target and connect. With a different current
			// connection, disconnect first; if destModule is null, only disconnect. With the same
			// module, or with nothing on either side, report success at once.
			if (destModule != null && source == null) {
            retrieveUsers(destModule);
         } else if (source != null && !source.equals(destModule)) {
            switchModule(source, destModule);
         } else {
            finish(source);
         }
		}, "Discover Single PLC").start();

		// With bWait false the method returns at once, before the thread has set success.
		if (bWait) {
         waitWhileBusy(busyFlag);
      }

		return success;
	}

	/**
	 * Trennt die aktuelle Baugruppenverbindung und stellt dann eine neue bereit.
	 *
	 * @param source
	 *            Aktive Baugruppenverbindung
	 * @param destModule
	 *            Zielbaugruppe
	 */
	protected void switchModule(ProjectLink source, ProjectLink destModule) {
		// The reply drives the rest of the switch: release, session disconnect, error report, then
		// the next step.
		AppContext.getDispatcher().submit(new Request(source, Command.CommandType.DISCONNECT, null, (code, reply) -> {
			RequestDispatcher.release(source);

			// Link kind 2 also holds a VPN session, which is closed here.
			if (source.getLinkKind() == 2) {
				try {
					VpnManager.getInstance().disconnect();
				} catch (Exception err) {
					// Keine Konsequenzen für den weiteren Ablauf
				}
			}

			final int cc = reply.getResultCode();

			// A failed disconnect is only reported through onResultDefault. It does not stop the
			// switch and does not clear busyFlag.
			if (cc != 0) {
				notifyError(source, cc);
			}

			if (destModule == null) {
            finish(source);
         } else {
            retrieveUsers(destModule);
         }
		}));
	}

	/**
	 * Sucht die Baugruppe, übernimmt ihre Angaben und prüft, ob die CPU bereit ist.
	 *
	 * @param destModule
	 *            anzusprechende Baugruppe
	 * @return Prüfflagge "Erfolgreich"
	 */
	protected boolean resolveModule(ProjectLink destModule) {
		// With bReturnFirst true, discovery may already update destModule, and it sets the status
		// of destModule when nothing answers, so the requested MAC is read first.
		final String destMac = destModule.getMacAddress().replaceAll("^[0 ]*$", "");
		List<ProjectLink> foundModules = ModuleFinder.getInstance().findModules(destModule, true, destModule.isUsbPort(), null);
		final ProjectLink module;

		// Nur die erste gefundene Baugruppe wird berücksichtigt
		if ((foundModules.isEmpty() == false) &&
				((module = foundModules.get(0)).isSim() || destMac.isEmpty() || module.getMacAddress().equals(destMac))) {
			// Reached only when the first module is simulated, no MAC was requested, or its MAC
			// matches. A network kind above 16777216 is rejected with code 10. destModule takes
			// the found data before isCpuReady, because isCpuReady addresses the CPU through
			// destModule's fields.
			if (module.getNetworkKind() > 16777216) {
            showError(destModule, 10);
         } else {
				// Übernimm die Angaben der gefundenen Baugruppe
				destModule.copyFrom(module);

				// CPU ist nicht bereit: Fehlermeldung ausgeben
				if (ModuleFinder.getInstance().isCpuReady(destModule) == false) {
               showError(destModule, 11);
            } else {
               return true;
            }
			}
		} else {
         // Code 600 means no module answered or the first one does not match.
         showError(destModule, 600);
      }

		return false;
	}

	/**
	 * Ruft die Benutzerliste der gewünschten Baugruppe ab und verbindet anschließend.
	 *
	 * @param destModule
	 *            Zielsystem
	 */
	protected void retrieveUsers(ProjectLink destModule) {
		// On failure, resolveModule has already called showError, which clears busyFlag, so
		// nothing is sent.
		if (resolveModule(destModule)) {
			AppContext.getDispatcher().submit(new Request(destModule, Command.CommandType.RETRIEVE_USERS, 11, (code, reply) ->
				handleLoginResult(reply.getResultCode(), (UserAccountList) reply.getPayload(), destModule)));
		}
	}

	/**
	 * Übernimmt das Ergebnis des Benutzerabrufs und verbindet anschließend.
	 *
	 * @param cc
	 *            Statusmeldung des Abrufauftrags
	 * @param userAccounts
	 *            Benutzerliste
	 * @param destModule
	 *            Zielsystem
	 */
	protected void handleLoginResult(int cc, UserAccountList userAccounts, ProjectLink destModule) {
		// Only with a login dialog factory: with security on and nobody logged in, the user logs in
		// first. A login gives 0, a cancelled dialog 801, any other close 13.
		if (cc == 0 && userAccounts != null && userAccounts.isSecurityEnabled() &&
				userAccounts.getCurrentUser() == null && loginDialogFactory != null) {
			UserLoginDialog loginDialog = loginDialogFactory.apply(userAccounts, destModule);
			loginDialog.setVisible(true);
			cc = userAccounts.getCurrentUser() != null ? 0 : loginDialog.isCancelled() ? 801 : 13;
		}

		// Codes 8 and 601 keep the user list the registry already holds. Any other failure
		// clears it.
		if (cc == 0) {
			applyUserAccounts(userAccounts);
		} else if (cc != 8 && cc != 601) {
			clearUserAccounts(destModule, cc);
		}

		// 801 (login failed) ends the run, 13 finishes without connecting.
		if (cc == 801) {
			showError(destModule, cc);
		} else if (cc == 13) {
			finish(destModule);
		} else {
			// Auch wenn der Benutzerabruf fehlgeschlagen ist, wird die Verbindung aufgebaut
			requestConnect(destModule);
		}
	}

	/**
	 * Stellt die Verbindung zur Baugruppe her und übernimmt die zurückgemeldeten Angaben.
	 *
	 * @param destModule
	 *            zu verbindende Baugruppe
	 */
	protected void requestConnect(ProjectLink destModule) {
		// Sent as CONNECT parameters in this order: slot count, then the mode from getConnectMode.
		final Vector<Object> params = new Vector<>(
				Arrays.asList(destModule.getSlotCount(), getConnectMode()));

		AppContext.getDispatcher().submit(new Request(destModule, Command.CommandType.CONNECT, params, (code, reply) -> {
			final int cc = reply.getResultCode();

			// Codes 0 and 2 both count as connected. Code 905 also releases the dispatcher's hold
			// on destModule before the error is shown.
			if (cc != 0 && cc != 2) {
				if (cc == 905) {
					RequestDispatcher.release(destModule);
				}

				showError(destModule, cc);
			} else {
				// The reply vector must hold six entries in this order: firmware flags, sub port,
				// network kind, firmware mode and product id (all Integer), then the version as
				// int[].
				final Vector<?> returnVector = (Vector<?>) reply.getPayload();

				// Kopiere die von der Baugruppe bestätigten Einstellungen
				destModule.setFirmwareFlags((Integer) returnVector.get(0));
				destModule.setSubPort((Integer) returnVector.get(1));
				destModule.setNetworkKind((Integer) returnVector.get(2));
				destModule.setFirmwareMode((Integer) returnVector.get(3));
				destModule.setProductId((Integer) returnVector.get(4));
				destModule.setVersion((int[]) returnVector.get(5));

				onConnected(destModule);
			}
		}));
	}

	/**
	 * Wird vor dem Verbinden zu einer neuen Baugruppe aufgerufen.
	 *
	 * @param module
	 *            neue Verbindung
	 */
	protected void onBeforeConnect(ProjectLink module) {
		// Nimm keine (spezifische) Maßnahme vor
	}

	/**
	 * Meldet einen Fehler beim Trennen.
	 *
	 * @param module
	 *            betroffene Verbindung
	 * @param errorCode
	 *            Fehlermeldung
	 */
	protected void notifyError(ProjectLink module, int errorCode) {
		if (statusListener != null) {
			statusListener.onResultDefault(activeWindow, module, errorCode);
		}
	}

	/**
	 * Übernimmt die Benutzerliste.
	 *
	 * @param userAccounts
	 *            Benutzerliste
	 */
	protected void applyUserAccounts(UserAccountList userAccounts) {
		ConnectionRegistry.getInstance().setUserAccounts(userAccounts);
	}

	/**
	 * Verwirft die Benutzerliste.
	 *
	 * @param statusCode
	 *            Statusmeldung des Abrufauftrags
	 */
	protected void clearUserAccounts(int statusCode) {
		ConnectionRegistry.getInstance().setUserAccounts(null);
	}

	/**
	 * Verwirft die Benutzerliste der angegebenen Baugruppe.
	 *
	 * @param destModule
	 *            betroffene Verbindung
	 * @param statusCode
	 *            Statusmeldung des Abrufauftrags
	 */
	protected void clearUserAccounts(ProjectLink destModule, int statusCode) {
		clearUserAccounts(statusCode);
	}

	/**
	 * Meldet einen Fehler und beendet den Vorgang.
	 *
	 * @param destModule
	 *            betroffene Verbindung
	 * @param errorCode
	 *            Fehlermeldung
	 */
	protected void showError(ProjectLink destModule, int errorCode) {
		// Ends the run. Unlike notifyError, this clears busyFlag.
		if (statusListener != null) {
			statusListener.onResult(activeWindow, destModule, errorCode);
		}

		markFree(busyFlag);
	}

	/**
	 * Schließt die Prozedur erfolgreich ab.
	 *
	 * @param destModule
	 *            resultierende Verbindung
	 */
	protected void finish(ProjectLink destModule) {
		// success is written before markFree, because a caller blocked in waitWhileBusy reads it
		// as soon as the flag clears.
		success = true;

		if (statusListener != null) {
			statusListener.onResult(activeWindow, destModule, 0);
		}

		markFree(busyFlag);
	}

	/**
	 * Registriert die neu verbundene Baugruppe und schließt die Prozedur ab.
	 *
	 * @param destModule
	 *            neue Verbindung
	 */
	protected void onConnected(ProjectLink destModule) {
		success = true;

		// Registered before the listener is told, so the listener already finds the new connection
		// in the registry.
		ConnectionRegistry.getInstance().register(destModule);

		if (statusListener != null) {
			statusListener.onResult(activeWindow, destModule, 0);
		}

		markFree(busyFlag);
	}

	/**
	 * Liefert den Soll-Verbindungsmodus.
	 *
	 * @return Soll-Verbindungsmodus
	 */
	protected abstract int getConnectMode();
}
