package de.obbenia.challengelibrary.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Copies the one-chunk map shipped in the mod's resources into a new world folder under saves/.
 * It only touches files, so it can run off the client thread.
 */
public final class OneChunkMapCreator {
    private static final String SOURCE_FOLDER = "/data/challenge-library/maps/one_chunk/";
    // A folder inside a jar cannot be listed portably, so the source world's files are named here.
    private static final List<String> SOURCE_FILES = List.of("level.dat");
    private static final String BASE_FOLDER_NAME = "One Chunk Map";
    private static final String MESSAGE_KEY = "challenge-library.map.one_chunk.created";

    /**
     * worldFolderName is the folder under saves/. messageKey and detail make the success line.
     */
    public record Result(String worldFolderName, String messageKey, String detail) {
    }

    private OneChunkMapCreator() {
    }

    /**
     * Creates "One Chunk Map", or "One Chunk Map (2)", "(3)" and so on when taken. A failed copy
     * removes the new folder again and rethrows, so no half-made world is left behind.
     */
    public static Result createFromSourceWorld(Path gameDirectory) throws IOException {
        Path saves = gameDirectory.resolve("saves");
        Files.createDirectories(saves);
        Path world = createUnusedFolder(saves);
        try {
            for (String file : SOURCE_FILES) {
                try (InputStream in = OneChunkMapCreator.class.getResourceAsStream(SOURCE_FOLDER + file)) {
                    if (in == null) {
                        throw new IOException("Source world file missing: " + SOURCE_FOLDER + file);
                    }
                    Files.copy(in, world.resolve(file));
                }
            }
        } catch (IOException e) {
            for (String file : SOURCE_FILES) {
                Files.deleteIfExists(world.resolve(file));
            }
            Files.deleteIfExists(world);
            throw e;
        }
        String folderName = world.getFileName().toString();
        return new Result(folderName, MESSAGE_KEY, folderName);
    }

    /**
     * createDirectory fails on an existing folder, so a name is claimed even if another copy runs
     * at the same time.
     */
    private static Path createUnusedFolder(Path saves) throws IOException {
        for (int i = 1; ; i++) {
            String name = i == 1 ? BASE_FOLDER_NAME : BASE_FOLDER_NAME + " (" + i + ")";
            try {
                return Files.createDirectory(saves.resolve(name));
            } catch (FileAlreadyExistsException e) {
                // Taken: try the next number.
            }
        }
    }
}
