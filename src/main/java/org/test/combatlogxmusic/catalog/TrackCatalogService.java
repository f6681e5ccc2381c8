/*
 * Turns sound-id lists kept in per-technique and per-player folders under the server config
 * directory into cached MusicPool objects. initialize must run first: until it sets the directory
 * fields, the resolve methods return empty pools and ensureTechniqueFolder does nothing. Each
 * folder's tracks come from tracks.json, tracks.txt, playlist.txt and audio file names, with
 * weights from suffixes, "=" values or weights.properties; when an id repeats, its largest weight
 * wins. Pools are cached by folder path, and each id they load goes into knownTracks, which
 * findTrackByQuery searches. clearCaches drops all of this, so reload rereads everything from
 * disk.
 */
package org.test.combatlogxmusic.catalog;

import static org.test.combatlogxmusic.Combatlogxmusic.LOGGER;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.test.combatlogxmusic.model.MusicPool;
import org.test.combatlogxmusic.model.MusicTrack;
import org.test.combatlogxmusic.model.WeightedTrack;

public final class TrackCatalogService {
    private static final String WEIGHTS_FILE_NAME = "weights.properties";
    private static final String DEFAULT_NAMESPACE_FILE_NAME = "namespace.txt";
    private static final String TRACKS_JSON_FILE_NAME = "tracks.json";
    /**
     * Matches a trailing "__w" plus an unsigned decimal; for "music/boss__w3.0", group 1 is "3.0"
     * and start() points at the "__w", so the id is cut back to "music/boss".
     */
    private static final Pattern INLINE_WEIGHT_PATTERN = Pattern.compile("__w([0-9]+(?:\\.[0-9]+)?)$");
    private static final Set<String> SUPPORTED_AUDIO_EXTENSIONS = Set.of(".ogg", ".wav", ".mp3", ".aiff", ".au");
    /**
     * Runs of characters other than lowercase letters, digits, '.', '_' and '-';
     * sanitizeTechniqueFolder turns each run into one underscore.
     */
    private static final Pattern INVALID_FILE_NAME_CHARACTERS = Pattern.compile("[^a-z0-9._-]+");

    private final String modId;
    /**
     * Maps each raw technique name to its sanitized folder name; ensureTechniqueFolder also uses
     * the presence of a key to tell whether a technique was seen before.
     */
    private final Map<String, String> techniqueFolderCache = new HashMap<>();
    /**
     * Keyed by folder path. Empty pools are cached too, so files added to a folder stay unseen
     * until clearCaches runs.
     */
    private final Map<Path, MusicPool> poolCache = new HashMap<>();
    /**
     * Insertion-ordered, so findTrackByQuery's first prefix or substring hit is the id recorded
     * earliest; within one pool, ids arrive in sorted order.
     */
    private final Set<String> knownTracks = new LinkedHashSet<>();
    /**
     * True once indexExistingFolders has run since the last clearCaches.
     */
    private boolean indexed;

    private Path rootDirectory;
    private Path techniquesDirectory;
    private Path playersDirectory;

    public TrackCatalogService(String modId) {
        this.modId = modId;
    }

    public void initialize(MinecraftServer server) {
        // Takes the path m_129843_ returns for the "serverconfig" level resource and appends the
        // mod id.
        Path expectedRoot = server.m_129843_(new LevelResource("serverconfig")).resolve(modId);
        // Caches reset only when the root moves, for example to another world's folder; calling
        // this again for the same root keeps all loaded pools.
        if (!expectedRoot.equals(rootDirectory)) {
            rootDirectory = expectedRoot;
            techniquesDirectory = rootDirectory.resolve("techniques");
            playersDirectory = rootDirectory.resolve("players");
            clearCaches();
        }

        // Runs on every call, so deleted folders come back; createDirectories does not fail when
        // the directory already exists.
        createDirectoryIfMissing(rootDirectory);
        createDirectoryIfMissing(techniquesDirectory);
        createDirectoryIfMissing(playersDirectory);
        createDirectoryIfMissing(techniquesDirectory.resolve("_default"));
        createDirectoryIfMissing(techniquesDirectory.resolve("_none"));
        createUsageFile();
    }

    public void reload(MinecraftServer server) {
        // initialize runs first so that the directory fields are set and the folders exist. The
        // caches are then cleared even when the root did not change, and every folder is indexed
        // eagerly.
        initialize(server);
        clearCaches();
        indexExistingFolders();
    }

    /**
     * Afterwards the resolve methods return empty pools and ensureTechniqueFolder returns at once
     * until initialize is called again.
     */
    public void clear() {
        clearCaches();
        rootDirectory = null;
        techniquesDirectory = null;
        playersDirectory = null;
    }

    public void ensureTechniqueFolder(String technique) {
        if (techniquesDirectory == null) {
            return;
        }

        // Read before sanitizeTechniqueFolder, which fills the cache for this key; if the order
        // were swapped, firstSeen would always be false and no metadata file would be written.
        boolean firstSeen = !techniqueFolderCache.containsKey(technique);
        String sanitized = sanitizeTechniqueFolder(technique);
        Path folder = techniquesDirectory.resolve(sanitized);
        createDirectoryIfMissing(folder);

        if (firstSeen) {
            Path metadata = folder.resolve("technique_name.txt");
            if (!Files.exists(metadata)) {
                try {
                    // Stores the unsanitized name, because the folder name alone cannot show it.
                    // CREATE_NEW still fails if the file appeared after the exists check, and that
                    // failure is only logged.
                    Files.writeString(metadata, technique + System.lineSeparator(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                } catch (IOException e) {
                    LOGGER.debug("Could not write technique metadata for {}: {}", technique, e.getMessage());
                }
            }
        }
    }

    public MusicPool resolveTechniquePool(String technique) {
        if (techniquesDirectory == null) {
            return new MusicPool("technique:_default", List.of());
        }

        // Makes sure the fallback folder exists; "_default" sanitizes to itself.
        ensureTechniqueFolder("_default");
        String folderName = sanitizeTechniqueFolder(technique);
        Path folder = techniquesDirectory.resolve(folderName);
        createDirectoryIfMissing(folder);

        // Example: "Fire Style" resolves to folder "fire_style". If that folder yields no tracks,
        // its empty pool is still cached, and the _default pool is returned with source
        // "technique:_default".
        MusicPool pool = getOrLoadPool(folder, "technique:" + folderName);
        if (!pool.isEmpty()) {
            return pool;
        }

        Path fallbackFolder = techniquesDirectory.resolve("_default");
        createDirectoryIfMissing(fallbackFolder);
        return getOrLoadPool(fallbackFolder, "technique:_default");
    }

    public MusicPool resolvePerPlayerPool(String playerId) {
        if (playersDirectory == null) {
            return new MusicPool("player:" + playerId, List.of());
        }

        // The player id is used as the folder name without sanitizing, and unlike techniques there
        // is no fallback to a default folder.
        Path folder = playersDirectory.resolve(playerId);
        createDirectoryIfMissing(folder);
        return getOrLoadPool(folder, "player:" + playerId);
    }

    public MusicTrack findTrackByQuery(String query) {
        if (query == null || query.isBlank()) {
            return null;
        }

        // Builds the index lazily the first time, so a lookup also finds the tracks of folders that
        // no pool request has loaded yet.
        if (!indexed) {
            indexExistingFolders();
        }

        if (knownTracks.isEmpty()) {
            return null;
        }

        // Candidates are full ids that include their namespace. With knownTracks ["a:boss_theme",
        // "b:boss"], the query " B:Boss " becomes "b:boss" and matches exactly, "a:" matches
        // "a:boss_theme" as a prefix, and a bare "boss" only matches by substring, picking
        // "a:boss_theme".
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        String exact = null;
        String startsWith = null;
        String contains = null;

        for (String candidate : knownTracks) {
            String lowered = candidate.toLowerCase(Locale.ROOT);
            // An exact match ends the scan. For prefix and substring matches, only the first hit
            // is kept, because later candidates skip once the variable is set.
            if (lowered.equals(normalized)) {
                exact = candidate;
                break;
            }

            if (startsWith == null && lowered.startsWith(normalized)) {
                startsWith = candidate;
            }

            if (contains == null && lowered.contains(normalized)) {
                contains = candidate;
            }
        }

        // The priority is exact, then prefix, then substring. The returned track always carries
        // the label "forced".
        String picked = exact != null ? exact : (startsWith != null ? startsWith : contains);
        return picked == null ? null : new MusicTrack(picked, "forced");
    }

    public Path techniquesDirectory() {
        return techniquesDirectory;
    }

    public Path playersDirectory() {
        return playersDirectory;
    }

    private void clearCaches() {
        techniqueFolderCache.clear();
        poolCache.clear();
        knownTracks.clear();
        indexed = false;
    }

    /**
     * Ids are added to knownTracks only when a folder is first loaded; a cache hit adds nothing.
     */
    private MusicPool getOrLoadPool(Path directory, String source) {
        MusicPool cached = poolCache.get(directory);
        if (cached != null) {
            return cached;
        }

        List<WeightedTrack> tracks = collectTracks(directory);
        MusicPool loaded = new MusicPool(source, tracks);
        poolCache.put(directory, loaded);

        for (WeightedTrack track : tracks) {
            knownTracks.add(track.soundId());
        }

        return loaded;
    }

    private void indexExistingFolders() {
        // Set before loading, so even when a directory listing fails, findTrackByQuery does not
        // try to index again until the caches are cleared.
        indexed = true;
        if (techniquesDirectory != null) {
            indexDirectoryChildren(techniquesDirectory, "technique:");
        }

        if (playersDirectory != null) {
            indexDirectoryChildren(playersDirectory, "player:");
        }
    }

    /**
     * Loads only the direct subfolders. Each subfolder's pool is cached under its path, so a later
     * resolve call for the same folder gets this pool and its "technique:" or "player:" source
     * name.
     */
    private void indexDirectoryChildren(Path root, String sourcePrefix) {
        if (!Files.isDirectory(root)) {
            return;
        }

        try (Stream<Path> stream = Files.list(root)) {
            stream.filter(Files::isDirectory).forEach(directory -> {
                String name = directory.getFileName().toString();
                getOrLoadPool(directory, sourcePrefix + name);
            });
        } catch (IOException e) {
            LOGGER.debug("Could not index track folder {}: {}", root, e.getMessage());
        }
    }

    private String sanitizeTechniqueFolder(String technique) {
        // The result is cached per raw name. Example: "Fire  Style!!" gives "fire  style!!" after
        // NFKC, trim and lowercasing, then "fire_style_" after the invalid runs are replaced. A
        // null or blank name becomes "_none".
        return techniqueFolderCache.computeIfAbsent(technique, key -> {
            String normalized = Normalizer.normalize(key == null ? "_none" : key, Normalizer.Form.NFKC)
                    .trim()
                    .toLowerCase(Locale.ROOT);
            if (normalized.isEmpty()) {
                normalized = "_none";
            }

            normalized = INVALID_FILE_NAME_CHARACTERS.matcher(normalized).replaceAll("_");
            // Also merges underscores that were already in the input, so "a__b" becomes "a_b".
            normalized = normalized.replaceAll("_+", "_");
            // Names are cut to 64 characters, so two long names with the same start share one
            // folder.
            if (normalized.length() > 64) {
                normalized = normalized.substring(0, 64);
            }

            if (normalized.isEmpty()) {
                return "_none";
            }
            return normalized;
        });
    }

    private List<WeightedTrack> collectTracks(Path directory) {
        if (directory == null || !Files.isDirectory(directory)) {
            return List.of();
        }

        // Read once and shared by every reader below. Because all readers merge with Math::max,
        // the order in which they run does not change any weight.
        Map<String, Double> configuredWeights = readWeights(directory.resolve(WEIGHTS_FILE_NAME));
        Map<String, Double> deduped = new HashMap<>();

        readStructuredTrackFile(directory.resolve(TRACKS_JSON_FILE_NAME), configuredWeights, deduped);
        readTrackListFile(directory.resolve("tracks.txt"), configuredWeights, deduped);
        readTrackListFile(directory.resolve("playlist.txt"), configuredWeights, deduped);
        readLegacyAudioFileMappings(directory, configuredWeights, deduped);

        List<WeightedTrack> tracks = new ArrayList<>();
        // Sorting by id keeps a pool's track order stable across loads, whatever the HashMap order
        // or file order.
        deduped.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> tracks.add(new WeightedTrack(entry.getKey(), entry.getValue())));
        return tracks;
    }

    /**
     * Accepts either an array of tracks or an object with a "tracks" array. Any exception, from
     * malformed JSON or a non-string id, for example, stops reading the rest of the file, but
     * entries already merged stay in output.
     */
    private void readStructuredTrackFile(Path trackJsonFile, Map<String, Double> configuredWeights, Map<String, Double> output) {
        if (!Files.isRegularFile(trackJsonFile)) {
            return;
        }

        // namespace.txt from the same folder supplies the namespace for ids written without one.
        String defaultNamespace = readDefaultNamespace(trackJsonFile.getParent().resolve(DEFAULT_NAMESPACE_FILE_NAME));
        try (Reader reader = Files.newBufferedReader(trackJsonFile)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root == null || root.isJsonNull()) {
                return;
            }

            if (root.isJsonArray()) {
                readTrackArray(root.getAsJsonArray(), defaultNamespace, configuredWeights, output);
                return;
            }

            if (root.isJsonObject()) {
                JsonObject object = root.getAsJsonObject();
                JsonElement tracksElement = object.get("tracks");
                if (tracksElement != null && tracksElement.isJsonArray()) {
                    readTrackArray(tracksElement.getAsJsonArray(), defaultNamespace, configuredWeights, output);
                }

                // Other top-level keys with numeric values are read as direct id-to-weight pairs,
                // so {"mymod:battle": 2.5} adds that id with weight 2.5. These pairs use neither
                // weights.properties nor the "__w" suffix, and a weight of zero or less is
                // dropped.
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    if ("tracks".equals(entry.getKey())) {
                        continue;
                    }

                    JsonElement value = entry.getValue();
                    if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                        String normalizedId = normalizeSoundId(entry.getKey(), defaultNamespace);
                        if (normalizedId == null) {
                            continue;
                        }

                        double weight = value.getAsDouble();
                        if (weight > 0.0) {
                            output.merge(normalizedId, weight, Math::max);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Could not parse {}: {}", trackJsonFile, e.getMessage());
        }
    }

    private void readTrackArray(JsonArray array, String defaultNamespace, Map<String, Double> configuredWeights, Map<String, Double> output) {
        for (JsonElement element : array) {
            if (element == null || element.isJsonNull()) {
                continue;
            }

            String rawSoundId = null;
            Double inlineWeight = null;

            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                rawSoundId = element.getAsString();
            } else if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                // If several id keys are present, "id" wins over "sound", which wins over
                // "sound_id". An object with none of them is skipped.
                if (object.has("id")) {
                    rawSoundId = object.get("id").getAsString();
                } else if (object.has("sound")) {
                    rawSoundId = object.get("sound").getAsString();
                } else if (object.has("sound_id")) {
                    rawSoundId = object.get("sound_id").getAsString();
                }

                if (object.has("weight") && object.get("weight").isJsonPrimitive() && object.get("weight").getAsJsonPrimitive().isNumber()) {
                    inlineWeight = object.get("weight").getAsDouble();
                }
            }

            if (rawSoundId == null || rawSoundId.isBlank()) {
                continue;
            }

            String soundId = rawSoundId;
            Matcher matcher = INLINE_WEIGHT_PATTERN.matcher(soundId);
            // A suffix weight overrides the object's "weight" field, so
            // {"id":"music/boss__w3.0","weight":1} ends up with weight 3.0 and id "music/boss".
            if (matcher.find()) {
                try {
                    inlineWeight = Double.parseDouble(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    // Ignore invalid inline weight and keep the previous one.
                }
                soundId = soundId.substring(0, matcher.start());
            }

            String normalizedSoundId = normalizeSoundId(soundId, defaultNamespace);
            if (normalizedSoundId == null) {
                continue;
            }

            // weights.properties is checked first by the normalized id, then by the id as written,
            // and the weight defaults to 1.0. Example: with namespace.txt "mymod" and "boss=2",
            // the id "boss" misses on "mymod:boss" but hits on "boss", giving 2.0.
            String normalizedWeightKey = normalizedSoundId.toLowerCase(Locale.ROOT);
            String rawWeightKey = soundId.trim().toLowerCase(Locale.ROOT);
            double weight = inlineWeight != null
                    ? inlineWeight
                    : configuredWeights.getOrDefault(normalizedWeightKey, configuredWeights.getOrDefault(rawWeightKey, 1.0));

            // weights.properties never holds weights of zero or less, but inline weights can; a
            // "__w0" suffix therefore removes the id from this source.
            if (weight > 0.0) {
                output.merge(normalizedSoundId, weight, Math::max);
            }
        }
    }

    /**
     * Derives ids from audio file names. Weights here are looked up only by the inferred id, not
     * by the raw file name, and default to 1.0.
     */
    private void readLegacyAudioFileMappings(Path directory, Map<String, Double> configuredWeights, Map<String, Double> output) {
        String defaultNamespace = readDefaultNamespace(directory.resolve(DEFAULT_NAMESPACE_FILE_NAME));

        try (Stream<Path> stream = Files.list(directory)) {
            stream.filter(Files::isRegularFile)
                    .forEach(file -> {
                        String name = file.getFileName().toString();
                        if (!isAudioFileName(name)) {
                            return;
                        }

                        String inferred = inferSoundIdFromLegacyFile(name, defaultNamespace);
                        if (inferred == null) {
                            return;
                        }

                        double weight = configuredWeights.getOrDefault(inferred.toLowerCase(Locale.ROOT), 1.0);
                        if (weight > 0.0) {
                            output.merge(inferred, weight, Math::max);
                        }
                    });
        } catch (IOException e) {
            LOGGER.debug("Could not read legacy audio mappings in {}: {}", directory, e.getMessage());
        }
    }

    /**
     * Returns the first line that is not blank or a comment and that m_135820_ accepts with
     * ":dummy" appended. Otherwise it returns null, and normalizeSoundId then falls back to the
     * mod id.
     */
    private String readDefaultNamespace(Path namespaceFile) {
        if (!Files.isRegularFile(namespaceFile)) {
            return null;
        }

        try {
            List<String> lines = Files.readAllLines(namespaceFile);
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("//")) {
                    continue;
                }

                if (ResourceLocation.m_135820_(trimmed + ":dummy") != null) {
                    return trimmed;
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Could not read namespace file {}: {}", namespaceFile, e.getMessage());
        }

        return null;
    }

    private boolean isAudioFileName(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        for (String extension : SUPPORTED_AUDIO_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "mymod__music__boss__w2.ogg" loses its extension, then its "__w2" suffix, and is
     * split at the first "__" into "mymod:music/boss". The number in the suffix is not used as the
     * weight here.
     */
    private String inferSoundIdFromLegacyFile(String fileName, String defaultNamespace) {
        String base = fileName;
        int dotIndex = base.lastIndexOf('.');
        // Requiring an index above 0 keeps names that start with their only dot, such as ".ogg",
        // whole.
        if (dotIndex > 0) {
            base = base.substring(0, dotIndex);
        }

        Matcher matcher = INLINE_WEIGHT_PATTERN.matcher(base);
        if (matcher.find()) {
            base = base.substring(0, matcher.start());
        }

        base = base.trim();
        if (base.isEmpty()) {
            return null;
        }

        if (base.contains(":")) {
            ResourceLocation direct = ResourceLocation.m_135820_(base);
            if (direct != null) {
                return direct.toString();
            }
        }

        int split = base.indexOf("__");
        // The "__" must have text on both sides; "__boss" and "boss__" skip this branch and fall
        // through to normalizeSoundId.
        if (split > 0 && split < base.length() - 2) {
            String namespace = base.substring(0, split).toLowerCase(Locale.ROOT);
            String pathPart = base.substring(split + 2).replace("__", "/");
            String candidate = namespace + ":" + pathPart;
            ResourceLocation parsed = ResourceLocation.m_135820_(candidate);
            if (parsed != null) {
                return parsed.toString();
            }
        }

        // Example: "boss_theme" with namespace.txt "mymod" becomes "mymod:boss_theme".
        return normalizeSoundId(base, defaultNamespace);
    }

    /**
     * Reads one id per line, optionally written as "id=weight". A weight that does not parse
     * becomes null, so the configured or default weight applies.
     */
    private void readTrackListFile(Path listFile, Map<String, Double> configuredWeights, Map<String, Double> output) {
        if (!Files.isRegularFile(listFile)) {
            return;
        }

        List<String> lines;
        try {
            lines = Files.readAllLines(listFile);
        } catch (IOException e) {
            LOGGER.warn("Could not read track list {}: {}", listFile, e.getMessage());
            return;
        }

        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
                continue;
            }

            String soundId = line;
            Double inlineWeight = null;

            int equalsIndex = line.indexOf('=');
            // An index above 0 is required, so a line that starts with '=' is taken whole as the
            // id.
            if (equalsIndex > 0) {
                soundId = line.substring(0, equalsIndex).trim();
                String weightText = line.substring(equalsIndex + 1).trim();
                if (!weightText.isEmpty()) {
                    try {
                        inlineWeight = Double.parseDouble(weightText);
                    } catch (NumberFormatException ignored) {
                        inlineWeight = null;
                    }
                }
            }

            Matcher matcher = INLINE_WEIGHT_PATTERN.matcher(soundId);
            // Checked after the '=' split, so in "music/boss__w3.0=2" the suffix weight 3.0
            // replaces the 2.
            if (matcher.find()) {
                try {
                    inlineWeight = Double.parseDouble(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    // Keep fallback behavior if parsing fails.
                }
                soundId = soundId.substring(0, matcher.start());
            }

            // List files always use the mod id as the default namespace; namespace.txt is not read
            // here.
            String normalizedSoundId = normalizeSoundId(soundId, modId);
            if (normalizedSoundId == null) {
                continue;
            }

            String normalizedWeightKey = normalizedSoundId.toLowerCase(Locale.ROOT);
            String rawWeightKey = soundId.trim().toLowerCase(Locale.ROOT);
            double weight = inlineWeight != null
                    ? inlineWeight
                    : configuredWeights.getOrDefault(normalizedWeightKey, configuredWeights.getOrDefault(rawWeightKey, 1.0));

            if (weight > 0.0) {
                output.merge(normalizedSoundId, weight, Math::max);
            }
        }
    }

    /**
     * Ids that contain ':' are passed to m_135820_ as written. Otherwise the namespace and the id
     * are lowercased and joined, so "Music/Boss" with no namespace file becomes
     * "combatlogxmusic:music/boss". Ids that m_135820_ rejects give null and are skipped by the
     * callers.
     */
    private String normalizeSoundId(String soundId, String defaultNamespace) {
        if (soundId == null) {
            return null;
        }

        String trimmed = soundId.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        if (trimmed.contains(":")) {
            ResourceLocation explicit = ResourceLocation.m_135820_(trimmed);
            return explicit == null ? null : explicit.toString();
        }

        String namespace = defaultNamespace;
        if (namespace == null || namespace.isBlank()) {
            namespace = modId;
        }

        String candidate = namespace.toLowerCase(Locale.ROOT) + ":" + trimmed.toLowerCase(Locale.ROOT);
        ResourceLocation parsed = ResourceLocation.m_135820_(candidate);
        return parsed == null ? null : parsed.toString();
    }

    private Map<String, Double> readWeights(Path weightsFile) {
        if (weightsFile == null || !Files.isRegularFile(weightsFile)) {
            return Map.of();
        }

        Properties properties = new Properties();
        // A colon before the '=' is part of a namespaced sound id, not the key's end, so it is
        // escaped before the file is parsed.
        try {
            // Read as ISO-8859-1, the encoding Properties.load uses for byte streams. Only colons
            // that have an '=' later on the same line are escaped, so "mymod:boss 2" still splits
            // at the colon into key "mymod" and value "boss 2", which is not a number and is
            // ignored.
            properties.load(new StringReader(Files.readString(weightsFile, StandardCharsets.ISO_8859_1)
                    .replaceAll("(?<!\\\\):(?=[^=\\n]*=)", "\\\\:")));
        } catch (IOException e) {
            LOGGER.warn("Could not read weight file {}: {}", weightsFile, e.getMessage());
            return Map.of();
        }

        Map<String, Double> result = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            String value = properties.getProperty(name);
            if (value == null) {
                continue;
            }

            try {
                // Only positive numbers are kept, and keys are trimmed and lowercased to match the
                // lowercased lookups in the readers.
                double parsed = Double.parseDouble(value.trim());
                if (parsed > 0.0) {
                    result.put(name.trim().toLowerCase(Locale.ROOT), parsed);
                }
            } catch (NumberFormatException e) {
                LOGGER.debug("Ignoring invalid weight '{}' for {}", value, name);
            }
        }
        return result;
    }

    /**
     * Failures are only logged. Callers go on regardless, and reading a folder that is missing
     * yields an empty pool.
     */
    private void createDirectoryIfMissing(Path path) {
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            LOGGER.warn("Could not create directory {}: {}", path, e.getMessage());
        }
    }

    private void createUsageFile() {
        if (rootDirectory == null) {
            return;
        }

        Path file = rootDirectory.resolve("README.txt");
        // The README is written only once; an existing file, including one the user edited, is
        // never overwritten.
        if (Files.exists(file)) {
            return;
        }

        String text = """
                CombatLogXMusic folder layout
                ----------------------------
                techniques/<technique_folder>/ -> sound-id list for that CursedFate technique
                techniques/_default/ -> fallback list when technique folder is empty
                players/<player_uuid>/ -> per-player sound-id list (50% override chance)

                Track files
                -----------
                - Preferred: tracks.json
                  Example:
                  {
                    "tracks": [
                      {"id":"namespace:music/boss_theme","weight":3.0},
                      {"id":"namespace:music/ambient_fight"}
                    ]
                  }
                - Legacy: tracks.txt or playlist.txt (one sound id per line)
                - Optional inline weight: namespace:music/boss__w3.0
                - Optional explicit weight: namespace:music/boss=3.0
                - Optional weights.properties for sound-id keys
                - Legacy helper: put namespace.txt in folder, then files like boss_theme.ogg map to namespace:boss_theme
                - Legacy helper 2: files named namespace__path_to_sound.ogg map to namespace:path_to_sound

                Notes
                -----
                - Audio is played through Minecraft's native sound engine.
                - Sound IDs must exist in loaded resource packs/mod assets.
                - Technique folders are auto-created when players with that technique are seen.
                - Admin commands: /clxm reload, /clxm force <player> <song>, /clxm debug
                """;

        try {
            Files.writeString(file, text, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (IOException e) {
            LOGGER.debug("Could not create usage README: {}", e.getMessage());
        }
    }
}
