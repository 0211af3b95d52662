package unnamed;

import com.renlalio.comm.data.ProjectLink;

import java.awt.Window;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

/**
 * The Firmware Update window: it reads the module inventory and firmware versions of the selected
 * CPUs, one CPU at a time over its own connection, and upgrades the modules chosen. On Close it
 * offers the reboot of each CPU that had modules upgraded.
 */
class FirmwareUpdateDialog extends FirmwareUpgradeDialog
{
	/** The connector of each CPU's job, in the order of the CPUs. */
	private Map<ModuleController, CpuConnector>	connectors = new LinkedHashMap<>();
	private Set<ModuleController>				rebootOffered = new HashSet<>();

	public FirmwareUpdateDialog(Window owner,
		List<ProjectLink> cpus,
		Supplier<String> pathSupplier,
		Consumer<String> pathConsumer)
	{
		// Each CPU is wrapped in a supplier that always returns it. Each job connects to its CPU for
		// its own work and disconnects after it.
		super(owner, cpus.stream().map(cpu -> (Supplier<ProjectLink>)(() -> cpu)).collect(Collectors.toList()), null, null, pathSupplier, pathConsumer, true);
		getHelpButton().addActionListener(event -> AppShell.showHelp("Firmware_Update_Window"));
		applyToController(controller -> connectors.computeIfAbsent(controller, CpuConnector::new));

		startUpgrade();
	}

	@Override
	protected void reportMessage(ModuleController module, Object[] values)
	{
		// values must hold at least one element. A non-null first element is kept for the results
		// of the job's CPU before the base handling.
		if(values[0] != null)
			module.onStatus((String)values[0]);
		super.reportMessage(module, values);
	}

	/**
	 * Offers the reboot of the next CPU that had modules upgraded, over a new connection, and
	 * comes back here when it is done; with none left the dialog closes. "Go Back to Upgrade"
	 * leaves the dialog open.
	 */
	@Override
	protected void onClose()
	{
		ModuleController job = connectors.keySet().stream().filter(c -> c.isInitialized() && !rebootOffered.contains(c)).findFirst().orElse(null);
		if (job == null)
		{
			dispose();
			return;
		}
		setBlocking(true);
		CpuConnector connector = connectors.get(job);
		new Thread(() ->
		{
			connector.connectModule(job.getModuleSupplier().get(), true);
			SwingUtilities.invokeLater(() -> promptReboot(true, job, rebooted ->
			{
				rebootOffered.add(job);
				connector.connectModule(null, true);
				SwingUtilities.invokeLater(this::onClose);
			}));
		}, "Firmware Update Reboot").start();
	}

	private class CpuConnector extends ModuleConnector
	{
		private ModuleController controller;

		private CpuConnector(ModuleController controller)
		{
			this.controller = controller;
		}

		@Override
		protected int getConnectMode()
		{
			return VersionRegistry.getCurrentVersionId().getIntValue();
		}

		@Override
		protected void showError(ProjectLink cpu, int reason)
		{
			// The reason is kept for the results of the CPU.
			controller.onStatus(
                    (reason == 11) ? "CPU not ready" :
						(reason == 600) ? "CPU not responding" :
							(reason == 905) ? "existing connection on CPU" :
									"Reason code: " + reason);
			super.showError(cpu, reason);
		}
	}
}
