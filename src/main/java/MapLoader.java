/*
 * Builds a level from a binary map resource that is read strictly in sequence, counting every byte
 * in Assets.bytesRead against the total in Assets.bytesTotal. The constructor opens the resource
 * chosen by mapId and reads that total. run then reads the header, points the camera at the spawn
 * and decodes each layer's tiles and, on the depth-1 layer, its entity records. The format has no
 * markers, so fields must be read in the exact order written, and one skipped byte misaligns
 * everything after it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class MapLoader implements Runnable {
    private Level world;
    private DataInputStream input;
    private int backgroundColor;
    private final Level level;

    /**
     * level receives the entity arrays, layers and spawn state; world receives the counters and
     * the per-index layer slots, and is also the map handed to the camera.
     */
    public MapLoader(Level level, Level world) {
        this.level = level;
        this.world = world;
        System.gc();
        InputStream stream = this.getClass().getResourceAsStream("/map" + level.mapId + ".bin");
        this.input = new DataInputStream(stream);
        try {
            // The leading word is the resource's total byte count and becomes the progress target;
            // readByte counts it as well. On a read failure the constructor returns early and
            // leaves bytesTotal unchanged.
            Assets.bytesTotal = this.readInt();
        } catch (IOException ex) {
            return;
        }
    }

    private int readInt() throws IOException {
        return ByteUtil.toWord(this.readByte(), this.readByte());
    }

    // Every byte read advances the loading progress counter.
    private byte readByte() throws IOException {
        // The counter goes up before the read, so a read that throws is still counted.
        ++Assets.bytesRead;
        return this.input.readByte();
    }

    public final void run() {
        try {
            // Header order: counter count, width, height, two ignored bytes, layer count, object
            // count, spawn column, spawn row, direction, one ignored byte, then the background
            // RGB.
            int counterCount = this.readInt();
            this.world.counters = new Chunk(null, this.world, counterCount);
            this.level.pendingEntities = new Entity[10];
            this.level.pendingCount = 0;
            this.level.setMapWidth(this.readInt());
            this.level.setMapHeight(this.readInt());
            ByteUtil.toUnsigned(this.readByte());
            ByteUtil.toUnsigned(this.readByte());
            int nLayers = ByteUtil.toUnsigned(this.readByte());
            int nObjects = ByteUtil.toUnsigned(this.readByte());
            // Spawn cells are scaled by 16 and shifted 8 pixels to the cell centre, so column 3
            // becomes 3 << 4 = 48, plus 8 = 56.
            int spawnX = ByteUtil.toUnsigned(this.readByte()) << 4;
            spawnX += 8;
            int spawnY = ByteUtil.toUnsigned(this.readByte()) << 4;
            spawnY += 8;
            int spawnDir = ByteUtil.toUnsigned(this.readByte());
            Player player = this.level.controller.player;
            // A saved position overrides the spawn point and direction, and its flag is cleared so
            // only this load uses it; the header bytes are consumed either way.
            if (this.level.hasSavedPosition()) {
                spawnX = this.level.getSavedX();
                spawnY = this.level.getSavedY();
                spawnDir = this.level.getSavedDirection();
                this.level.setHasSavedPosition(false);
            }
            Camera camera = this.level.controller.app.screen.camera;
            camera.setMap(this.world);
            player.posX = spawnX;
            player.posY = spawnY;
            camera.follow(player);
            camera.setFollowing(true);
            ByteUtil.toUnsigned(this.readByte());
            int r = ByteUtil.toUnsigned(this.readByte());
            int gr = ByteUtil.toUnsigned(this.readByte());
            int b = ByteUtil.toUnsigned(this.readByte());
            // For example, r = 0x10, g = 0x20 and b = 0x30 pack to 0x102030.
            this.backgroundColor = r << 16 | gr << 8 | b;
            this.level.layers = new Layer[nLayers];
            this.level.entities = new Entity[nObjects + 30];
            this.level.visibleEntities = new Entity[nObjects + 30];
            this.level.sortedEntities = new Entity[nObjects + 30];
            this.level.activeEntities = new Entity[nObjects + 30];
            this.level.collidingEntities = new Entity[nObjects + 30];
            // Layer record: depth, pixel size, width, height and tile-type count; then the tile
            // tables unless depth is 1; then the grid; and for depth 1, the entity list.
            for (int m = 0; m < nLayers; ++m) {
                int depth = ByteUtil.toUnsigned(this.readByte());
                int pixelSize = ByteUtil.toUnsigned(this.readByte());
                int width = this.readInt();
                int height = this.readInt();
                Layer layer = new Layer(this.world, width, height, pixelSize);
                layer.color = this.backgroundColor;
                layer.depth = depth;
                int nTiles = ByteUtil.toUnsigned(this.readByte());
                // The tile tables come in three passes: first one property byte per type, then an
                // index and a frame count per type, then all the frame lists in type order.
                if (depth != 1) {
                    int[] tileProperties = new int[nTiles];
                    for (int tile = 0; tile < nTiles; ++tile) {
                        tileProperties[tile] = ByteUtil.toUnsigned(this.readByte());
                    }
                    layer.tileIndices = new int[nTiles];
                    int[][] tileFrames = new int[nTiles][];
                    for (int tile = 0; tile < nTiles; ++tile) {
                        layer.tileIndices[tile] = ByteUtil.toUnsigned(this.readByte());
                        tileFrames[tile] = new int[ByteUtil.toUnsigned(this.readByte())];
                    }
                    for (int tile = 0; tile < nTiles; ++tile) {
                        for (int frame = 0; frame < tileFrames[tile].length; ++frame) {
                            tileFrames[tile][frame] = ByteUtil.toUnsigned(this.readByte());
                        }
                    }
                    layer.setTileFrames(tileFrames);
                    layer.setTileProperties(tileProperties);
                }
                // The grid is stored row by row with one raw byte per cell, so a 20 × 15 layer
                // uses 300 bytes.
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        layer.setTile(x, y, this.readByte());
                    }
                }
                if (depth == 0) {
                    this.level.baseLayer = layer;
                }
                if (depth == 1) {
                    // Each entity record has 16 fixed bytes, with x and y taking two bytes each,
                    // followed by dataSize data bytes.
                    int numEntities = ByteUtil.toUnsigned(this.readByte());
                    for (int e = 0; e < numEntities; ++e) {
                        int type = ByteUtil.toUnsigned(this.readByte());
                        int ix = this.readInt();
                        int iy = this.readInt();
                        int direction = ByteUtil.toUnsigned(this.readByte());
                        int id = ByteUtil.toUnsigned(this.readByte());
                        int ordering = ByteUtil.toUnsigned(this.readByte());
                        int speed = ByteUtil.toUnsigned(this.readByte());
                        byte boundsLeft = this.readByte();
                        byte boundsTop = this.readByte();
                        byte boundsRight = this.readByte();
                        byte boundsBottom = this.readByte();
                        byte active = this.readByte();
                        int extraSize = ByteUtil.toUnsigned(this.readByte());
                        int dataSize = ByteUtil.toUnsigned(this.readByte());
                        // The data bytes are read before createEntity, so a record that yields
                        // null is still fully consumed.
                        byte[] data = new byte[dataSize];
                        for (int d = 0; d < dataSize; ++d) {
                            data[d] = this.readByte();
                        }
                        Entity entity = this.level.createEntity(id, type, extraSize, ix, iy, data, false);
                        if (entity != null) {
                            entity.setFacing(direction);
                            entity.ordering = ordering;
                            entity.speed = speed;
                            entity.boundsLeft = boundsLeft;
                            entity.boundsTop = boundsTop;
                            entity.boundsRight = boundsRight;
                            entity.boundsBottom = boundsBottom;
                            // Flag bits; bit 0x20 is stored inverted.
                            entity.solid = (active & 1) != 0;
                            entity.blocking = (active & 2) != 0;
                            entity.interactive = (active & 4) != 0;
                            entity.hidden = (active & 8) != 0;
                            entity.persistent = (active & 0x10) != 0;
                            // With active = 0x25, solid and interactive are set and enabled is
                            // false.
                            entity.enabled = (active & 0x20) == 0;
                            entity.load(data);
                        }
                    }
                    this.level.objectLayer = layer;
                }
                // Layers are stored by file position into world.layers, which needs at least
                // nLayers slots; level.layers, allocated above, is not filled here.
                this.world.layers[m] = layer;
            }
            this.level.placePlayer(player, spawnX, spawnY, null);
            this.level.start();
            player.setFacing(spawnDir);
            this.input.close();
            this.input = null;
            System.gc();
        } catch (Exception ex) {
            try {
                this.input.close();
            } catch (Exception closeEx) {
            }
        }
        // This runs on success and on failure alike, so the two progress counters end up equal.
        Assets.bytesTotal = Assets.bytesRead;
    }
}
