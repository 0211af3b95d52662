package unnamed;

import com.renlalio.comm.data.Cpu;
import com.renlalio.data.UserAccount;
import com.renlalio.data.UserAccountList;
import com.renlalio.data.VersionId;

import java.awt.Window;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Login and progress dialog for firmware updates. A login counts only if the account may change
 * system settings.
 */
class FirmwareUpdateDialog extends TransferDialogBase
{
	private List<UserAccountList>														accountLists;
	private Function<Stream<UserAccountList>, BiPredicate<UserAccountList, Predicate<UserAccount>>>	accessPredicate;

	public FirmwareUpdateDialog(Window owner,
		List<CpuDiscoveryTable.DiscoveredCpu> cpus,
		Supplier<String> localHostSupplier,
		Consumer<String> listRequestSender,
		Function<Stream<UserAccountList>, BiPredicate<UserAccountList, Predicate<UserAccount>>> accessPredicate)
	{
		// Each CPU is wrapped in a supplier that always returns it. accountLists keeps the same
		// order as cpus.
		super(owner, cpus.stream().map(cpu -> (() -> cpu)).collect(Collectors.toList()), null, null, localHostSupplier, listRequestSender, true);
		accountLists = cpus.stream().map(cpu -> cpu.getAccount()).collect(Collectors.toList());
		this.accessPredicate = accessPredicate;
		getHelpButton().addActionListener(event -> HelpManager.showHelp("Firmware_Update_Window"));
		setConnectorFactory(statusSink -> new CpuLoginTask(AppInfo.getVersionId(), statusSink));

		layoutDialog();
	}

	@Override
	protected void applyStatus(StatusSink status, Object[] values)
	{
		// values must hold at least one element. A non-null first element is shown as a message
		// before the base handling.
		if(values[0] != null)
			status.showMessage((String)values[0]);
		super.applyStatus(status, values);
	}

	@Override
	protected int validateInput(String moduleType, String controlModuleType, int jobDownloadCount, int componentVersionCount, String[] upgradeTypes, String errorTitle)
	{
		// This always returns 0, so no input is checked before a firmware update.
		return 0;
	}

	@Override
	protected void onCancel()
	{
		dispose();
	}

	private class CpuLoginTask extends PlcConnector
	{
		private VersionId	versionId;
		private StatusSink	statusSink;

		private CpuLoginTask(VersionId versionId, StatusSink statusSink)
		{
			super(null);
			this.versionId = versionId;
			this.statusSink = statusSink;
		}

		@Override
		protected void handleLoginResult(int errorCode, UserAccountList accountList, Cpu cpu)
		{
			// The predicate is built from the account lists of all listed CPUs. A null or refused
			// list is passed on as code 801, which reportFailure shows as "Login failed".
			boolean isAllowed = accountList != null && accessPredicate.apply(accountLists.stream()).test(accountList, UserAccount::allowsSystemSettings);
			super.handleLoginResult(isAllowed ? 0 : 801, accountList, cpu);
		}

		@Override
		protected void switchModule(Cpu source, Cpu target)
		{
			// The switch runs as a dialog task so that statusSink reports its progress.
			FirmwareUpdateDialog.this.runTask(false, statusSink, ignored -> super.switchModule(source, target));
		}

		@Override
		protected int getRequestFlags()
		{
			return versionId.getIntValue();
		}

		@Override
		protected void reportFailure(Cpu cpu, int reason)
		{
			// Progress is closed before the reason is shown; finishConnect does the same on
			// success.
			FirmwareUpdateDialog.this.closeProgress();
			statusSink.showMessage(
                    (reason == 11) ? "CPU not ready" :
						(reason == 600) ? "CPU not responding" :
							(reason == 905) ? "existing connection on CPU" :
								(reason == 801) ? "Login failed" :
									"Reason code: " + reason);
			super.reportFailure(cpu, reason);
		}

		@Override
		protected void finishConnect(Cpu cpu)
		{
			FirmwareUpdateDialog.this.closeProgress();
			super.finishConnect(cpu);
		}
	}
}
