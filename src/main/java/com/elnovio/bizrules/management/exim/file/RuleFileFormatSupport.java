/*
 * Manages a temporary working directory that holds one rule import/export bundle, either built up
 * for export or unpacked from an uploaded archive. initNew and extractFrom each create a temp root
 * directory and set _contentPath to the single bundle directory beneath it; every read and write
 * method resolves its file against _contentPath, so one of them must run first. Export callers
 * write checksums, metadata, per-rule graphs and XML content, then call readSerializedContent to
 * get the bundle as a zip stream. Import callers read the same files back. close deletes the whole
 * temp root.
 */
package com.elnovio.bizrules.management.exim.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.elnovio.bizrules.management.exim.DatamodelChecksum;
import com.elnovio.bizrules.management.exim.RuleMetadata;
import com.elnovio.bizrules.management.exim.RuleVersionIterator;
import com.elnovio.bizrules.management.exim.RuleVersionSerializer;
import com.elnovio.bizrules.management.exim.validation.MissingChecksumFileException;
import com.elnovio.bizrules.management.exim.validation.RuleChecksum;
import com.elnovio.bizrules.management.exim.xml.RuleVersionXmlSerializer;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphBuilder;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphTraverser;
import com.elnovio.bizrules.management.versiongraph.RuleVersionNode;
import com.elnovio.commons.metadata.MetadataDependencies;
import com.elnovio.commons.util.ZipUtil;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.server.config.manager.ConfigurationBuilder;

import entity.KeyableBean;

import gw.bizrules.BizRulesLoggerCategory;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Import and export file format logic for rules.
 *
 * File format:
 * - rule-xxx.xml: Rule version data (xml)
 * - checksums.json: A checksum for each rule
 * - datamodel.json: Datamodel checksums
 * - metadata.json: Metadata about all rules
 * - rule-xxx.metadata.json: For each rule the version graph
 * - system-version.json: The build and metadata version of the system that generated this import/export file
 * - BizRulesFormatVersion: The version of our import/export format
 */
public class RuleFileFormatSupport implements AutoCloseable {
  /**
   * Written as a decimal string to BizRulesFormatVersion and matched exactly on extract, so
   * changing it makes bundles with the old value unreadable.
   */
  @VisibleForTesting
  static final int VERSION = 1; // Version of the file format
  /**
   * Appended after a dot by getFileName.
   */
  public static final String FILE_EXTENSION = "gwrules";

  // Timestamp format used in the bundle name
  private static final String DATETIME_FORMAT = "yyyyMMdd-HHmmss";

  /**
   * Shared by the temp root directory and the temporary zip files created inside it.
   */
  private static final String TEMP_FILE_PREFIX = "rules-exim";

  // The keys in the JSON files
  private static final String ATTR_ID = "id";
  /**
   * Each entry in a per-rule versions array carries ATTR_ID plus this list of parent version ids;
   * ATTR_HEAD_ID and ATTR_DEPLOYED_RULE_TAG_IDS belong to the metadata.json entries.
   */
  private static final String ATTR_PARENT_IDS = "parent_ids";
  private static final String ATTR_VERSIONS = "versions";
  private static final String ATTR_HEAD_ID = "head_id";
  private static final String ATTR_DEPLOYED_RULE_TAG_IDS = "deployed_rule_tag_ids";

  /**
   * Keys in system-version.json, holding the strings from getBuildVersion and getMetadataVersion.
   */
  private static final String BUILD_VERSION = "build";
  private static final String METADATA_VERSION = "metadata";

  /**
   * Temp root owned by this instance; it holds the bundle directory and any zip files from
   * readSerializedContent, and deleteContent removes it entirely.
   */
  private final Path _path;

  // Path for the contents of a single rule bundle
  private Path _contentPath;

  /**
   * Sets no content; _contentPath stays null until initNewInternal or extractFromInternal runs.
   */
  @VisibleForTesting
  RuleFileFormatSupport(Path path) throws IOException {
    Preconditions.checkNotNull(path);

    _path = path;
  }

  /**
   * The bundle directory is named after the entity type's relative name followed by a timestamp.
   */
  public static RuleFileFormatSupport initNew(IEntityType ruleEntityType) throws IOException {
    RuleFileFormatSupport file = new RuleFileFormatSupport(createTempDirectory());
    file.initNewInternal(ruleEntityType.getRelativeName());
    return file;
  }

  /**
   * IOExceptions inside extractFromInternal arrive wrapped as UncheckedIOException, so this catch
   * deletes the temp directory on every extraction failure; the caller still owns and closes the
   * input stream.
   */
  public static RuleFileFormatSupport extractFrom(InputStream inputStream) throws IOException {
    RuleFileFormatSupport file = new RuleFileFormatSupport(createTempDirectory());
    try {
      file.extractFromInternal(inputStream);
    } catch (RuntimeException e) {
      file.close();
      throw e;
    }
    return file;
  }

  /**
   * Delegates to the stream variant with a stream opened on the file.
   */
  public static RuleFileFormatSupport extractFrom(File rulesImportFile) throws IOException {
    return extractFrom(Files.newInputStream(rulesImportFile.toPath()));
  }

  @VisibleForTesting
  void initNewInternal(String filePrefix) throws IOException {
    // One instance holds exactly one bundle; a second init or extract fails here.
    checkThatNotInitialized();

    // The time comes from getCurrentTime so tests can pin it; the pattern yields a name like
    // prefix-yyyyMMdd-HHmmss.
    SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT);
    // createDirectories also creates _path if it is missing, for example after deleteContent.
    _contentPath = Files.createDirectories(_path.resolve(filePrefix + "-" + dateFormat.format(getCurrentTime())));

    // Must follow the assignment above, because the version file paths resolve against
    // _contentPath.
    writeFileFormatVersion(VERSION);
    writeCurrentSystemVersion();
  }

  @VisibleForTesting
  void extractFromInternal(InputStream in) {
    checkThatNotInitialized();

    try {
      // _path is a fresh temp directory here, which the next step relies on to find only the
      // archive's contents.
      ZipUtil.unzip(in, _path.toFile());

      // The unzipped bundle contents
      try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(_path)) {
        // The archive must unpack to exactly one top-level entry; Guava throws
        // NoSuchElementException if there is none and IllegalArgumentException if there are
        // several.
        _contentPath = Iterables.getOnlyElement(dirStream);
      }

      // Throw exception if the file format is incorrect
      String version = new String(Files.readAllBytes(getFileFormatVersionPath()), Charsets.UTF_8);
      if (!Objects.equals(version, Integer.toString(VERSION))) {
        throw new IllegalArgumentException("The file format is not support. Expected version is " + VERSION + ", but actual is " + version);
      }

      // Differing system versions are only logged; they never stop the import.
      readAndCompareWithCurrentSystemVersion();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // Not threadsafe
  private void checkThatNotInitialized() {
    // deleteContent resets _contentPath to null, which allows the instance to be initialized
    // again.
    if (_contentPath != null) {
      throw new IllegalStateException("Rule Version content already exists");
    }
  }

  // Return the name of this exported rules bundle
  public String getFileName() {
    // A bundle directory named P-T gives "P-T.gwrules".
    return _contentPath.getFileName().toString() + "." + FILE_EXTENSION;
  }

  // Read and return serialized rules data as a compressed stream of bytes.
  public InputStream readSerializedContent() throws IOException {
    // Zip up the serialized rules directory
    Path tempZipFile = Files.createTempFile(_path, TEMP_FILE_PREFIX, ".zip");
    // The zip lives in _path, outside _contentPath, so it is never packed into itself; each call
    // creates a new zip file.
    ZipUtil.zipDirectory(_contentPath.toFile().getPath(), tempZipFile.toString(), true);

    // Wraps the stream so the caller's close also removes the temporary zip.
    return new FilterInputStream(new BufferedInputStream(Files.newInputStream(tempZipFile))) {
      @Override
      public void close() throws IOException {
        // The stream is closed first so the file handle is released before deletion.
        super.close();
        // Delete the temporary zip file when the returned input stream is closed.
        Files.deleteIfExists(tempZipFile);
      }
    };
  }

  // Read the datamodel checksum from exported file
  public DatamodelChecksum readDatamodelChecksum() {
    // The checked map only validates later insertions; entries already parsed are not type-checked
    // here.
    return new DatamodelChecksum(checkedMap((JSONObject)parseJSON(getDatamodelChecksumPath()), String.class, String.class));
  }

  // Write the given datamodel checksum to exported file
  public void writeDatamodelChecksum(DatamodelChecksum datamodelChecksum) {
    JSONObject object = createJsonObject();
    // Goes through createJsonObject, so keys are written in sorted order.
    object.putAll(datamodelChecksum.getChecksums());

    writeJSON(object, getDatamodelChecksumPath());
  }

  // Read all rule checksums from exported file
  public Collection<RuleChecksum> readRulesChecksum() {
    Path ruleChecksumsPath = getRuleChecksumsPath();
    // Checked up front so a missing file raises MissingChecksumFileException rather than the
    // generic RuntimeException from parseJSON.
    if( !ruleChecksumsPath.toFile().exists() ) {
      throw new MissingChecksumFileException(ruleChecksumsPath.getFileName().toString());
    }

    // Long.class because json-simple parses JSON integers as Long.
    return checkedMap((JSONObject)parseJSON(ruleChecksumsPath), String.class, Long.class)
            .entrySet()
            .stream()
            .map(e -> new RuleChecksum(e.getKey(), e.getValue()))
            .collect(Collectors.toList());
  }

  // Write rule checksums to exported file
  public void writeRulesChecksum(Collection<RuleChecksum> ruleChecksums) {
    JSONObject object = createJsonObject();
    // Collectors.toMap throws IllegalStateException if two checksums share a rule ID.
    object.putAll(ruleChecksums.stream().collect(Collectors.toMap(RuleChecksum::getRuleID, RuleChecksum::getChecksum)));

    writeJSON(object, getRuleChecksumsPath());
  }

  @SuppressWarnings("unchecked")
  private <K, V> Map<K, V> checkedMap(JSONObject object, Class<K> keyClass, Class<V> valueClass) {
    return Collections.checkedMap(object, keyClass, valueClass);
  }

  /**
   * Each array element must be an object with id and head_id, which otherwise throw
   * NullPointerException; a missing deployed_rule_tag_ids array also fails, since the checked list
   * is built from null.
   */
  public Collection<RuleMetadata> readMetadata() {
    return checkedList((JSONArray)parseJSON(getMetadataPath()), JSONObject.class).stream()
            .map(entry -> {
              String ruleId = Objects.requireNonNull((String) entry.get(ATTR_ID));
              String headId = Objects.requireNonNull((String) entry.get(ATTR_HEAD_ID));
              List<String> deployedRuleTagIds = checkedList((JSONArray) entry.get(ATTR_DEPLOYED_RULE_TAG_IDS), String.class);
              return new RuleMetadata(ruleId, headId, deployedRuleTagIds);
            })
            .collect(Collectors.toList());
  }

  public void writeMetadata(Collection<RuleMetadata> metadata) {
    // JSONArray is an ArrayList, so toCollection can build it directly.
    Collector<JSONObject, ?, JSONArray> jsonObjectJSONArrayCollector = Collectors.toCollection(JSONArray::new);

    JSONArray jsonMetadata = metadata.stream()
            .map(entry -> {
              JSONObject object = new JSONObject();
              object.put(ATTR_ID, entry.getRuleID());
              object.put(ATTR_HEAD_ID, entry.getHeadVersionID());
              // Copied into an immutable List, which json-simple writes as a JSON array.
              object.put(ATTR_DEPLOYED_RULE_TAG_IDS, ImmutableList.copyOf(entry.getDeployedRuleTagIds()));
              return object;
            })
            .collect(jsonObjectJSONArrayCollector);

    writeJSON(jsonMetadata, getMetadataPath());
  }

  /**
   * Rebuilds only the topology: node data is null, and the head id comes from the caller, normally
   * read from metadata.json.
   */
  public RuleVersionGraph<Void> readRuleMetadata(String ruleId, String headVersionId) {
    Path path = getRuleMetadataPath(ruleId);
    if (!Files.exists(path)) {
      throw new IllegalArgumentException("Rule not found: " + ruleId);
    }

    JSONObject ruleMetadata = (JSONObject)parseJSON(path);
    // If the versions key is absent this is null and the loop below throws NullPointerException.
    JSONArray versions = (JSONArray) ruleMetadata.get(ATTR_VERSIONS);

    RuleVersionGraphBuilder<Void> builder = RuleVersionGraphBuilder.<Void>create().withHead(headVersionId);

    for (Object v : versions) {
      JSONObject version = (JSONObject)v;
      String id = (String) version.get(ATTR_ID);
      List<String> parentIds = checkedList((JSONArray) version.get(ATTR_PARENT_IDS), String.class);
      // Null data because the file stores only ids and parent links.
      builder.addNode(id, null, parentIds);
    }

    return builder.build();
  }

  @SuppressWarnings("unchecked")
  private <T> List<T> checkedList(JSONArray array, Class<T> elementClass) {
    return Collections.checkedList(array, elementClass);
  }

  public <T> void writeRuleMetadata(String ruleId, RuleVersionGraph<T> graph) {
    JSONObject ruleMetadata = createJsonObject();
    JSONArray ruleVersions = new JSONArray();
    ruleMetadata.put(ATTR_VERSIONS, ruleVersions);

    // Writes each visited node as an id with its parent ids, in traversal order.
    graph.traverse(new RuleVersionGraphTraverser<T>() {
      @Override
      protected NodeVisitResult visit(RuleVersionNode<T> node) {
        JSONObject v = createJsonObject();
        v.put(ATTR_ID, node.getId());
        // Lists.transform is a lazy view; it is read when writeJSON runs at the end of this
        // method.
        v.put(ATTR_PARENT_IDS, Lists.transform(node.getParents(), RuleVersionNode::getId));

        ruleVersions.add(v);

        return NodeVisitResult.CONTINUE;
      }

      @Override
      protected Queue<RuleVersionNode<T>> createUnprocessedSiblingsQueue() {
        // Sibling order by id makes the output deterministic, so exporting the same graph twice
        // produces identical files.
        return new PriorityQueue<>(Comparator.comparing(RuleVersionNode::getId));
      }
    });


    writeJSON(ruleMetadata, getRuleMetadataPath(ruleId));
  }

  /**
   * publicIdsToImport is passed through unchanged to the serializer; a missing rule XML surfaces
   * as IllegalArgumentException rather than an I/O error.
   */
  public void importRuleVersions(ILinkPropertyInfo ruleLink, Bundle bundle, String ruleId, Optional<Set<String>> publicIdsToImport) {
    try (InputStream in = getInputStreamForRule(ruleId)) {
      createSerializer().importVersions(ruleLink, in, bundle, publicIdsToImport);
    } catch (NoSuchFileException e) {
      throw new IllegalArgumentException("Rule not found: " + ruleId, e);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Same flow as importRuleVersions but calls importVersionsNoDuplicates with no id filter.
   */
  public void importBootstrapRuleVersions(ILinkPropertyInfo ruleLink, Bundle bundle, String ruleId) {
    try (InputStream in = getInputStreamForRule(ruleId)) {
      createSerializer().importVersionsNoDuplicates(ruleLink, in, bundle, Optional.empty());
    } catch (NoSuchFileException e) {
      throw new IllegalArgumentException("Rule not found: " + ruleId, e);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @NotNull
  private BufferedInputStream getInputStreamForRule(String ruleId) throws IOException {
    return new BufferedInputStream(Files.newInputStream(getRuleContentPath(ruleId)));
  }

  public void exportRuleVersions(String ruleId, RuleVersionGraph<Key> graph, RuleVersionIterator.Factory iteratorFactory, Consumer<KeyableBean> beanExportedCallback) {
    // Creates the rule's XML file or truncates an existing one.
    try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(getRuleContentPath(ruleId)))) {
      createSerializer().exportVersionGraph(graph, iteratorFactory, out, beanExportedCallback);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // Delete the content of this rules bundle (the directory) and all the files in it.
  public void deleteContent() {
    try {
      // Removes the temp root, not just the bundle directory, so leftover zip files go too.
      FileUtil.deleteDirectoryRecursively(_path);
      _contentPath = null;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // Parse the JSON file at 'path'
  private JSONStreamAware parseJSON(Path path) {
    // Any failure, including a missing file, is rethrown as a plain RuntimeException wrapping the
    // cause.
    JSONParser parser = new JSONParser();
    try (Reader reader = Files.newBufferedReader(path, Charsets.UTF_8)) {
      // The top-level JSON value must be an object or array; a bare string or number fails this
      // cast.
      return (JSONStreamAware) parser.parse(reader);
    } catch (IOException | ParseException e) {
      throw new RuntimeException(e);
    }
  }

  // Write 'content' as a JSON file to 'path'
  private void writeJSON(JSONStreamAware content, Path path) {
    // Overwrites any existing file at path.
    try (Writer writer = Files.newBufferedWriter(path, Charsets.UTF_8)) {
      content.writeJSONString(writer);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @VisibleForTesting
  Path getContentPath() {
    return _contentPath;
  }

  @VisibleForTesting
  void writeFileFormatVersion(int version) throws IOException {
    // Writes no trailing newline, matching the exact comparison in extractFromInternal.
    Files.write(getFileFormatVersionPath(), Integer.toString(version).getBytes(Charsets.UTF_8));
  }

  // Write system version info to the system-version.json file
  private void writeCurrentSystemVersion() {
    JSONObject systemVersion = createJsonObject();
    // Stored as the raw strings from the overridable getters so tests can supply their own values.
    systemVersion.put(BUILD_VERSION, getBuildVersion());
    systemVersion.put(METADATA_VERSION, getMetadataVersion());

    writeJSON(systemVersion, getSystemVersionPath());
  }

  // Read system version from the system-version.json file and compare with current version
  private void readAndCompareWithCurrentSystemVersion() {
    // A missing key reads as null, which counts as a difference below unless the current value is
    // also null.
    JSONObject systemVersionFromFile = (JSONObject) parseJSON(getSystemVersionPath());
    String buildVersionFromFile = (String) systemVersionFromFile.get(BUILD_VERSION);
    String metadataVersionFromFile = (String) systemVersionFromFile.get(METADATA_VERSION);

    // Get current system versions
    String currentBuildVersion = getBuildVersion();
    String currentMetadataVersion = getMetadataVersion();

    // Notify if different
    if (!Objects.equals(buildVersionFromFile, currentBuildVersion)) {
      handleDifferentBuildVersions(buildVersionFromFile, currentBuildVersion);
    }
    if (!Objects.equals(metadataVersionFromFile, currentMetadataVersion)) {
      handleDifferentMetadataVersions(metadataVersionFromFile, currentMetadataVersion);
    }
  }

  @VisibleForTesting
  void handleDifferentBuildVersions(String buildVersionFromFile, String currentBuildVersion) {
    // Build mismatches are logged at info, metadata mismatches at warn; neither affects the
    // import.
    BizRulesLoggerCategory.BIZRULES_IMPORT.info("The rules were exported from a system with a different build version: {}. The build version of the current system is: {}", buildVersionFromFile, currentBuildVersion);
  }

  @VisibleForTesting
  void handleDifferentMetadataVersions(String metadataVersionFromFile, String currentMetadataVersion) {
    BizRulesLoggerCategory.BIZRULES_IMPORT.warn("The rules were exported from a system with a different metadata version: {}. The metadata version of the current system is: {}", metadataVersionFromFile, currentMetadataVersion);
  }

  @VisibleForTesting
  long getCurrentTime() {
    // Read from the platform system clock rather than System.currentTimeMillis, and overridable in
    // tests.
    return PLDependencies.getSystemClock().currentTimeMillis();
  }

  @VisibleForTesting
  String getBuildVersion() {
    return ConfigurationBuilder.getCurrentBuildVersionString();
  }

  @VisibleForTesting
  String getMetadataVersion() {
    return MetadataDependencies.getMetadataProperties().getVersionString();
  }

  @VisibleForTesting
  RuleVersionSerializer createSerializer() {
    // A new serializer for each import or export call.
    return new RuleVersionXmlSerializer();
  }

  private Path getDatamodelChecksumPath() {
    return _contentPath.resolve("datamodel.json");
  }

  private Path getMetadataPath() {
    return _contentPath.resolve("metadata.json");
  }

  private Path getRuleChecksumsPath() {
    return _contentPath.resolve("checksums.json");
  }

  // Return path to the json metadata for 'ruleId'
  private Path getRuleMetadataPath(String ruleId) {
    // Ids go through makeValidPortableFileName here and in getRuleContentPath, so readers and
    // writers resolve the same file.
    return _contentPath.resolve(FileUtil.makeValidPortableFileName(ruleId) + ".metadata.json");
  }

  // Return path to the rule content (the rule versions as xml) for 'ruleId'
  private Path getRuleContentPath(String ruleId) {
    return _contentPath.resolve(FileUtil.makeValidPortableFileName(ruleId) + ".xml");
  }

  private Path getSystemVersionPath() {
    return _contentPath.resolve("system-version.json");
  }

  private Path getFileFormatVersionPath() {
    return _contentPath.resolve("BizRulesFormatVersion");
  }

  // Create a json object which when serialized put the map in sorted order by key.
  private JSONObject createJsonObject() {
    // Sorting into a TreeMap at write time gives stable key order; all keys used here are Strings,
    // which TreeMap can compare.
    return new JSONObject() {
      @Override
      public void writeJSONString(Writer out) throws IOException {
        writeJSONString(new TreeMap((Map<?, ?>) this), out);
      }
    };
  }

  private static Path createTempDirectory() throws IOException {
    // The directory comes from FileUtil using the shared prefix.
    return FileUtil.createTempDir(TEMP_FILE_PREFIX).toPath();
  }

  @Override
  public void close() {
    // Closing deletes everything on disk, so streams or paths obtained earlier must not be used
    // afterwards.
    deleteContent();
  }
}
