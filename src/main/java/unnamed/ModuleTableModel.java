/*
 * Backs a read-only two-column Swing table of module names and firmware versions for a firmware
 * file. A parallel list of module ids is kept so that a row index maps to an id and an id maps
 * back to a row. loadModules replaces both lists and fires a data change, and each lookup by id
 * uses the id's position in that list as the row.
 */
package unnamed;

import com.renlalio.comm.data.FirmwareFile;
import com.renlalio.data.VersionId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.table.DefaultTableModel;

class ModuleTableModel extends DefaultTableModel {
	private List<Integer> moduleIds = new ArrayList<>();
	private Vector<Vector<Object>> rows = new Vector<>();
	
	ModuleTableModel() {
		String[] headers = new String[] { "Module", "Firmware Version" };
		// rows itself becomes the model's data vector, so clearing or adding to rows changes the
		// table directly. Each such change is followed by fireTableDataChanged so views refresh.
		setDataVector(rows, convertToVector(headers));
	}
	
	void loadModules(FirmwareFile cpu) {
		moduleIds.clear();
		moduleIds.addAll(cpu.getModuleIds());
		rows.clear();
		
		for (int mId : moduleIds) {
			String moduleName = ModuleCodes.getModuleName(mId);
			// When getModuleName returns null the row shows <Unknown ID>; the second cell holds
			// the firmware version object as returned.
			rows.add(new Vector<>(Arrays.asList(moduleName != null ? moduleName : "<Unknown ID>", cpu.getFirmwareVersion(mId))));
		}
		fireTableDataChanged(); 
	}
	
	int rowForModule(int id) {
		return moduleIds.indexOf(id);
	}
	
	int moduleIdAt(int row) {
		// A row at or past the end gives -1 instead of throwing.
		return row < moduleIds.size() ? moduleIds.get(row) : -1;
	}
	
	List<String> getModuleNames() {
		return moduleIds.stream()
		.filter((Integer moduleId) -> ModuleCodes.isCommOrControl(moduleId))
		.map((Integer moduleId) -> ModuleCodes.getModuleName(moduleId))
		.collect(Collectors.toList());
	}
	
	VersionId getFirmwareVersion(int id) {
		int row = moduleIds.indexOf(id);
		// Column 1 holds the value stored by loadModules, cast back to VersionId; an unknown id
		// gives null.
		return row < 0 ? null : (VersionId) getValueAt(row, 1);
	}
	
	void clearModules() {
		moduleIds.clear();
		rows.clear();
		fireTableDataChanged();
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

}
