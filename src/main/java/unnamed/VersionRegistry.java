/*
 * Loads build and version data from the version.txt resource during class initialization and
 * exposes it as statics. loadVersionInfo parses comma-separated lists into sorted TreeSets, or
 * TreeMaps of them. The static block then picks named entries by sorted position. The release
 * number comes from one dotted RELEASE_VERSION string or from four separate keys. If loading fails
 * the sets stay null and the first last() call throws.
 */
package unnamed;

import com.renlalio.data.VersionId;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;

public class VersionRegistry {
   public static final VersionId latestFirmwareProjectVersion;
   public static final VersionId firmwareProjectVersion1;
   public static final VersionId firmwareProjectVersion2;
   public static final VersionId firmwareProjectVersion3;
   public static final VersionId firmwareProjectVersion4;
   
   public static final VersionId latestFirmwareImmVersion;
   
   public static final VersionId firmwareFeatureVersion0;
   public static final VersionId firmwareFeatureVersion1;
   public static final VersionId firmwareFeatureVersion2;
   public static final VersionId firmwareFeatureVersion3;
   public static final VersionId firmwareFeatureVersion4;
   
   public static final VersionId latestSoftwareProjectVersion;
   public static final VersionId softwareProjectVersion1;
   public static final VersionId softwareProjectVersion2;
   public static final VersionId softwareProjectVersion3;
   public static final VersionId softwareProjectVersion4;
   public static final VersionId softwareProjectVersion7;
   public static final VersionId softwareProjectVersion9;
   public static final VersionId softwareProjectVersion10;

   static String clientName;
   static String buildDate;
   static String buildTime;
   static String toolVersionJava;
   static int releaseMajor;
   static int releaseMinor;
   static int releaseSubminor;
   static int releaseBuild;
   static String releaseVersionString;

   private static TreeSet<VersionId> firmwareProjectVersions;
   private static TreeSet<VersionId> firmwareImmVersions;
   private static TreeMap<VersionId, TreeSet<VersionId>> scanLibraryVersions;
   private static TreeSet<VersionId> softwareProjectVersions;
   private static TreeSet<VersionId> firmwareFeatureVersions;
   private static TreeMap<Integer, TreeSet<VersionId>> moduleConfigVersions;

   static {
      
      /// Load version info from property file
      loadVersionInfo();
      // The most recent version of the firmware is expected to be last in this list
      latestFirmwareProjectVersion = firmwareProjectVersions.last();
      // Entries are picked by sorted position, skipping position 0: version1 to version4 are
      // positions 1 to 4, so FW_PROJ_VERS needs at least five versions or get throws during
      // initialization.
      List<VersionId> fwProjectIds = new ArrayList<>(firmwareProjectVersions);
      int index = 1;
      firmwareProjectVersion1 = fwProjectIds.get(index++);
      firmwareProjectVersion2 = fwProjectIds.get(index++);
      firmwareProjectVersion3 = fwProjectIds.get(index++);
      firmwareProjectVersion4 = fwProjectIds.get(index++);
      
      // The most recent version of the firmware is expected to be last in this list
      latestFirmwareImmVersion = firmwareImmVersions.last();
      
      // The most recent version of the software is expected to be last in this list
      latestSoftwareProjectVersion = softwareProjectVersions.last();
      // some previous versions
      List<VersionId> swProjectIds = new ArrayList<>(softwareProjectVersions);
      index = 1;
      softwareProjectVersion1 = swProjectIds.get(index++);
      softwareProjectVersion2 = swProjectIds.get(index++);
      softwareProjectVersion3 = swProjectIds.get(index++);
      softwareProjectVersion4 = swProjectIds.get(index++);
      // After four post-increments index is 5; += 2 reads position 7, += 2 reads 9 and ++index
      // reads 10, so each name matches its position and SW_PROJ_VERS needs at least eleven
      // versions.
      softwareProjectVersion7 = swProjectIds.get(index += 2);
      softwareProjectVersion9 = swProjectIds.get(index += 2);
      softwareProjectVersion10 = swProjectIds.get(++index);

      List<VersionId> fwFeatureIds = new ArrayList<>(firmwareFeatureVersions);
      // Feature versions start at position 0, so FW_FEATURE_VERS needs at least five entries.
      index = 0;
      firmwareFeatureVersion0 = fwFeatureIds.get(index++);
      firmwareFeatureVersion1 = fwFeatureIds.get(index++);
      firmwareFeatureVersion2 = fwFeatureIds.get(index++);
      firmwareFeatureVersion3 = fwFeatureIds.get(index++);
      firmwareFeatureVersion4 = fwFeatureIds.get(index++);
   }

   public static void setClientName(String clientName) {
      // Only the first non-null value is kept; later calls are ignored.
      if (VersionRegistry.clientName == null) {
         VersionRegistry.clientName = clientName;
      }
   }

   public static String getReleaseVersion() {
      // Null only after a failed load, so this repeats the whole load, replacing every set and
      // number, not just the string.
      if (releaseVersionString == null) {
         loadVersionInfo();
      }
      return releaseVersionString;
   }

   public static VersionId getCurrentVersionId() {
      return new VersionId(releaseMajor, releaseMinor, releaseSubminor, releaseBuild);
   }

   private static void loadVersionInfo() {
      try {
         InputStream propertyStream = Resources.openResource("common/data/version.txt");
         PropertyResourceBundle bundle = new PropertyResourceBundle(propertyStream);
         propertyStream.close();
         String buildDateStr = bundle.getString("BUILD_DATE");
         // Date, time and tool version values lose their first and last characters.
         buildDate = buildDateStr.substring(1, buildDateStr.length() - 1);
         String buildTimeStr = bundle.getString("BUILD_TIME");
         buildTime = buildTimeStr.substring(1, buildTimeStr.length() - 1);
         String versionStr = bundle.getString("RELEASE_VERSION");
         if (versionStr != null && !versionStr.contains("$")) {
            int i, j;
            releaseMajor = Integer.parseInt(versionStr.substring(0, i = versionStr.indexOf(".")));
            releaseMinor = Integer.parseInt(versionStr.substring(i + 1, j = versionStr.indexOf(".", i + 1)));
            releaseSubminor = Integer.parseInt(versionStr.substring(j + 1, i = versionStr.indexOf(".", j + 1)));
            releaseBuild = Integer.parseInt(versionStr.substring(i + 1, (j = versionStr.indexOf("-", i + 1)) < 0 ? versionStr.length() : j));
            // a '-' suffix adds 128 to the subminor number
            releaseSubminor += j < 0 ? 0 : 128;
            releaseVersionString = versionStr;
         } else {
            releaseMajor = Integer.parseInt(bundle.getString("RELEASE_MAJOR"));
            releaseMinor = Integer.parseInt(bundle.getString("RELEASE_MINOR"));
            releaseSubminor = Integer.parseInt(bundle.getString("RELEASE_SUBMINOR"));
            releaseBuild = Integer.parseInt(bundle.getString("RELEASE_BUILD"));
            // Rebuilt for display, for example 2.5.3 (41).
            releaseVersionString = releaseMajor + "." + releaseMinor + "." + releaseSubminor + " (" + releaseBuild + ")";
         }
         String toolJavaVersion = bundle.getString("TOOL_VERSION_JAVA");
         toolVersionJava = toolJavaVersion.substring(1, toolJavaVersion.length() - 1);
         firmwareProjectVersions = parseVersionSet(bundle.getString("FW_PROJ_VERS"));

         firmwareImmVersions = parseVersionSet(bundle.getString("FW_IMM_VERS"));

         // Keys here are VersionIds, parsed like the values.
         scanLibraryVersions = parseVersionMap(bundle.getString("SCAN_LIB_VERS"), new ValueParser<VersionId>() {
            public VersionId parseVersionId(String s) {
               return new VersionId(s);
            }

            @Override
            public VersionId parse(String s) {
               return parseVersionId(s);
            }
         });

         softwareProjectVersions = parseVersionSet(bundle.getString("SW_PROJ_VERS"));

         firmwareFeatureVersions = parseVersionSet(bundle.getString("FW_FEATURE_VERS"));

         // Long.decode accepts hex and octal, so a key of 0x10 becomes 16 and 010 becomes 8, then
         // narrowed to int.
         moduleConfigVersions = parseVersionMap(bundle.getString("MODULE_CONFIG_VERS"), new ValueParser<Integer>() {
            public Integer parseNumber(String s) {
               return (int) Long.decode(s).longValue();
            }

            @Override
            public Integer parse(String s) {
               return parseNumber(s);
            }
         });

      } catch (Exception ex) {
         AppLog.logException(ex);
      }
   }

   /**
    * "K/V1:V2,L/V3" maps K to {V1, V2} and L to {V3}; a repeated key keeps its last set, and an
    * item without a slash throws, which stops the rest of loadVersionInfo.
    */
   private static <T> TreeMap<T, TreeSet<VersionId>> parseVersionMap(String mapSpec, VersionRegistry.ValueParser<T> parser) {
      TreeMap<T, TreeSet<VersionId>> map = new TreeMap<>();
      String[] scanVersions = mapSpec.split(",");
      for (String mapItem : scanVersions) {
         String[] mapping = mapItem.split("/");
         TreeSet<VersionId> versionList = new TreeSet<>();
         for (String ver : mapping[1].split(":")) {
            versionList.add(new VersionId(ver));
         }
         map.put(parser.parse(mapping[0]), versionList);
      }
      return map;
   }

   private static TreeSet<VersionId> parseVersionSet(String spec) {
      TreeSet<VersionId> versions = new TreeSet<>();
      // Pieces are not trimmed before reaching VersionId, and duplicates collapse in the TreeSet.
      String[] items = spec.split(",");
      for (String item : items) {
         versions.add(new VersionId(item));
      }
      return versions;
   }

   private interface ValueParser<T> {
      T parse(String in);
   }
}
