package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Decodes module ids:
 *   Bits
 *   0-4   Function code
 *   6-7   CPU type: 0:P3, 1:P2, 2:P1, 3:PS/AMC
 *   28-31 Module group: DI,DO,DC,AI,AO,AC,CNTRL,COMM,IM,PS,Base,Display
 */
public class ModuleCodes
{
	/**
	 * Bit offset, bit width and one code per enum constant.
	 */
	public static class BitField<T extends Enum<T>> {
		public int offset;
		public int width;
		public Map<T, Integer> codes = new HashMap<>();
		
		private BitField(Class<T> enumClass, int bitOffset, int bitWidth) {
			offset = bitOffset;
			width = bitWidth;
		}
		
		private void put(T id, int code) {
			codes.put(id, Integer.valueOf(code));
		}
	}
	
	interface BitCodec<T extends Enum<T>> {
		public default boolean matches(T id, BitField<T> info, int code) {
			int width = info.width;
			// The mask has the low width bits set. For width 4: MIN_VALUE >> 3 = 0xF0000000, then
			// >>> 28 = 0xF. For width 2 the mask is 3. Width must be 1 to 32.
			return info.codes.get(id).intValue()
				== ((code >>> info.offset) & (Integer.MIN_VALUE >> width - 1 >>> 32 - width));
		}
	}
	
	public enum ModuleGroup implements BitCodec<ModuleGroup>
	{
		DI(0),       // Digital Input
		DO(1),       // Digital Output
		DCOMBO(2),
		AI(3),       // Analog Input
		AO(4),       // Analog Output
		ACOMBO(5),
		CNTRL(6),
		COMM(7),
		IM(8),
		PS(9),
		BASE(10),
		DISPLAY(12);
		
		private static BitField<ModuleGroup> info;
		
		private static BitField<ModuleGroup> getInfo() {
			// Enum constructors run before static initializers, so the field must be created on
			// first use. An initializer would replace the filled map.
			return info != null ? info : (info = new BitField<ModuleGroup>(ModuleGroup.class, 28, 4));
		}
		
		private ModuleGroup(int code) {
			getInfo().put(this, code);
		}
		
		public boolean matches(int code) {
			return matches(this, getInfo(), code);
		}
	}
	
	public static enum CpuType implements BitCodec<CpuType>
	{
		P3(0),
		P2(1),
		P1(2),
		PS_AMC(3);
		
		private static Map<CpuType, List<String>> cpuCodeByPn = Map.of(
			P3, Arrays.asList(new String[] { "530", "550", "550E", "555", "622" }),
			P2, Arrays.asList(new String[] { "530", "550", "622", "722", "822" }),
			P1, Arrays.asList(new String[] { "520", "540", "550", "550HS", "412", "400", "622" }));
		private static BitField<CpuType> info;
		private static final int offset = 6;
		
		private static BitField<CpuType> getInfo() {
			return info != null ? info : (info = new BitField<CpuType>(CpuType.class, offset, 2));
		}
		
		private CpuType(int code) {
			getInfo().put(this, code);
		}
		
		public boolean matches(int code) {
			return matches(this, getInfo(), code);
		}
		
		/**
		 * Worked example: P2 "550" is 1744895744 + (1 << 6) + 1 + 1 = 1744895810. An unknown part
		 * number adds 0, which cpuCodeName shows as "?".
		 */
		private int cpuCode(String partNumber) {
			return 1744895744
				+ (getInfo().codes.get(this).intValue() << offset)
				+ cpuCodeByPn.get(this).indexOf(partNumber)
				+ 1;
		}
		
		private String cpuCodeName(int cpuCode) {
			List<String> mapping = cpuCodeByPn.getOrDefault(this, List.of());
			// The low 5 bits are a 1-based list index. A value of 0, one past the list, or a type
			// without part numbers (PS_AMC) gives "?".
			int index = cpuCode & 0x1f;
			String pn = index > 0 && index <= mapping.size() ? mapping.get(index - 1) : null;
			return pn != null ? pn : "?";
		}
	}
	
	/**
	 * Test whether module is CPU or Communication type
	 * @param id is the module id
	 * @return true for a CPU module, or a Communication module with function code 2 or 3
	 */
	public static boolean isCommOrControl(int id) {
		int functionCode = id & 0x1f;
		return ModuleGroup.CNTRL.matches(id) || (ModuleGroup.COMM.matches(id) &&
			functionCode > 1 && functionCode < 4);
	}
	
	/**
	 * Test whether module is CPU or Communication type
	 * @param id is the module id
	 * @return true for a CPU module, or a Communication module with function code below 4
	 */
	public static boolean isControlOrBaseComm(int id) {
		return ModuleGroup.CNTRL.matches(id) || (ModuleGroup.COMM.matches(id) && (id & 0x1f) < 4);
	}

	/**
	 * Compares module codes, using only the first six characters when characters 3-5 are digits
	 * @return true if ModuleCodes refer same module
	 */
	public static boolean isSameModuleCode(String mod1, String mod2) {
		// "ABC123XY" becomes "ABC123". "ABCD12" and strings of 5 characters or fewer are compared
		// whole, ignoring case.
		UnaryOperator<String> getBaseCode = s ->
			s.length() <= 5 || IntStream.range(3, 6).anyMatch(i -> !Character.isDigit(s.charAt(i))) ? s : s.substring(0, 6);
		return getBaseCode.apply(mod1).equalsIgnoreCase(getBaseCode.apply(mod2));
	}
	
	/**
	 * Check whether a name can be built for the given module id
	 * @return true if the module id is supported
	 */
	public static boolean isSupported(int moduleId) {
		// CNTRL and IM are supported for any CPU type. COMM is supported except on PS_AMC and P3
		// with function code 1. BASE is supported only on P2.
		return Stream.of(ModuleGroup.CNTRL, ModuleGroup.IM).anyMatch(g -> g.matches(moduleId))
			|| ((ModuleGroup.COMM.matches(moduleId) && !CpuType.PS_AMC.matches(moduleId) &&
					(!CpuType.P3.matches(moduleId) || (moduleId & 0x1f) != 1))
				|| (ModuleGroup.BASE.matches(moduleId) && CpuType.P2.matches(moduleId)));
	}

	public static String getModuleName(int moduleId)
	{
		// The four types cover every value of the 2-bit field, so cpu is never null.
		CpuType cpu = Stream.of(CpuType.values())
			.filter(t -> t.matches(moduleId))
			.findFirst()
			.orElse(null);

		if (isSupported(moduleId) && cpu != null)
		{
			String cpuName = cpu.toString();
			Function<String, String> build = (String suffix) -> cpuName + "-" + suffix;

			if (ModuleGroup.CNTRL.matches(moduleId))
				return build.apply(cpu.cpuCodeName(moduleId));
			
			int functionCode = moduleId & 0x1f;
			if (ModuleGroup.COMM.matches(moduleId))
				return build.apply((functionCode == 2 ? "RS" : functionCode == 3 ? "RX" : functionCode == 5 ? "SCM" : "?"));
			
			// IM function codes of 16 or more print cpuName plus the low 4 bits, with no dash.
			// BASE prints the low 4 bits as "-%02dB", adding "-R" when bit 4 is set. For example,
			// P2 with low bits 0x13 gives "P2-03B-R".
			return ModuleGroup.IM.matches(moduleId) ?
				functionCode < 16 ? build.apply((functionCode == 1 ? "HSI" : functionCode == 2 ? "HSO" : "?"))
					: cpuName + (functionCode & 0xf) :
				String.format(cpuName + "-%02dB", moduleId & 0xf) + ((functionCode & 0x10) != 0 ? "-R" : "");
		}
		return null;
	}

	/** 
	 * Checks whether the two digits after the dash are at least 55.
	 */
	public static boolean isBaseNumberValid(String partNumber) { 
		try {
			// "X-55AB" gives true. A missing dash or non-digits give false.
			return Integer.parseInt(partNumber.split("-")[1].substring(0, 2)) >= 55;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/** 
	 * Returns flags for part numbers whose two digits after the dash are 62, else null.
	 */
	public static int[] getVersion62Flags(String partNumber) {
		try {
			return Integer.parseInt(partNumber.split("-")[1].substring(0, 2)) == 62 ? new int[] { 1 }
				: null;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/** 
	 * Checks whether the two digits after the dash are between 50 and 60, exclusive.
	 */
	public static boolean isBetween50And60(String partNumber) { 
		try {
			int version = Integer.parseInt(partNumber.split("-")[1].substring(0, 2));
			return version < 60 && version > 50;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static int parseCpuCode(String model) {
		try {
			String[] wSplit = model.toUpperCase().split("-");
			// "p2-550" becomes P2.cpuCode("550"). An unknown type or a missing part gives 0.
			return CpuType.valueOf(wSplit[0]).cpuCode(wSplit[1]);
		}
		catch (Exception e) {
			return 0;
		}
	}
}
