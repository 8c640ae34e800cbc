/*
 * Draws one frame of a tile-based scene and steers its camera. The setters hand in the map,
 * figures, sprites, trap pieces and camera. One of the two allocate methods then sizes the
 * drawOrder buffer, which the matching paint method refills every frame: allocateDrawOrder before
 * paintAll, and allocateDrawOrderItems before paintWithBoss. Each paint clears the view, draws
 * ground tiles and then one central object, then sorts top-layer tiles together with the moving
 * objects by y and draws them from the top of the screen down. The scroll methods move the camera
 * a fixed fraction toward a target per call and clamp it inside the map; evaluate is a separate
 * static material count over a 10x9 board.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelRenderer {
    private TileMap level;           // map data: layers, frames
    private Figure[] enemies;        // enemy figures
    private Figure player;           // the player
    private Sprite[] projectiles;   // projectiles
    private Sprite boss;             // boss
    private Piece[] traps;           // trap pieces
    private Camera camera;           // active camera
    /**
     * Kind 0 is a top-layer tile, 1 an enemy or projectile, and 2 a trap; the y column is the sort
     * key.
     */
    private int[][] drawOrder;       // depth-sorted draw order [kind, index, y]

    /** Material value of each piece code; the kings count nothing, since losing one ends the game. */
    private static final int[] PIECE_VALUES = { 0, 0, 600, 270, 285, 120, 120, 30, 0, 600, 270, 285, 120, 120, 30 };

    /**
     * Material balance of board[row][col][0], seen from the side to move: black when blackToMove,
     * else red. So evaluate(b, true) == -evaluate(b, false).
     */
    public static int evaluate(byte[][][] board, boolean blackToMove) {
        int score = 0;
        for (int row = 0; row < 10; row++)
            for (int col = 0; col < 9; col++) {
                byte chess = board[row][col][0];
                // Codes that are neither red nor black, such as empty squares, add nothing; every
                // code read must lie in 0–14 to index PIECE_VALUES.
                if (XiangqiRules.isRedPiece(chess)) score += PIECE_VALUES[chess];
                else if (XiangqiRules.isBlackPiece(chess)) score -= PIECE_VALUES[chess];
            }
        return blackToMove ? -score : score;
    }

    public final void setLevel(TileMap m) { level = m; }
    public final void setEnemies(Figure[] e) { enemies = e; }
    public final void setPlayer(Figure p) { player = p; }
    public final void setProjectiles(Sprite[] p) { projectiles = p; }
    public final void setBoss(Sprite b) { boss = b; }
    public final void setTraps(Piece[] t) { traps = t; }
    public final void setCamera(Camera c) { camera = c; }

    public final void allocateDrawOrder() {
        // Needs setLevel, setEnemies and setTraps first, and its length must match what paintAll
        // fills: tiles, then enemies, then traps. The rows are reused every frame, so call it
        // again only when those arrays change length.
        drawOrder = new int[level.topLayer.length + enemies.length + traps.length][];
        for (int i = 0; i < drawOrder.length; i++) drawOrder[i] = new int[3];
    }

    public final void allocateDrawOrderItems() {
        // Layout for paintWithBoss: tiles, then projectiles; needs setLevel and setProjectiles
        // first.
        drawOrder = new int[level.topLayer.length + projectiles.length][];
        for (int i = 0; i < drawOrder.length; i++) drawOrder[i] = new int[3];
    }

    // Count how many camera scroll steps are needed to center horizontally on an enemy
    public final int countShiftSteps(byte targetType, int index, byte unusedFlag1, byte unusedFlag2) {
        // Simulates repeated scrollToEnemy calls on the x axis only, ignoring clamping: each step
        // removes a quarter of the remaining distance until it drops under 4. Example: 100 → 75 →
        // 57 → 43 → 33 → 25 → 19 → 15 → 12 → 9 → 7 → 6 → 5 → 4 → 3 gives 14. The do-while returns
        // at least 1 even when the view is already centred.
        int frames = 0;
        int dx = Math.abs(enemies[index].screenX((byte) 0) - camera.x - (camera.viewWidth >> 1));
        do {
            dx -= dx >> 2;
            frames++;
        } while (dx >= 4);
        return frames;
    }

    public final void scrollToEnemy(byte targetType, int index, byte unusedFlag1, byte unusedFlag2) {
        int dx = 0, dy = 0;
        // Type 0 targets an enemy and 1 a trap; any other type leaves dx and dy at 0, so the call
        // only re-clamps the camera.
        switch (targetType) {
            case 0:
                dx = enemies[index].screenX((byte) 0) - camera.x - (camera.viewWidth >> 1);
                dy = enemies[index].screenY((byte) 0) - camera.y - (camera.viewHeight >> 1);
                break;
            case 1:
                dx = traps[index].screenX((byte) 0) - camera.x - (camera.viewWidth >> 1);
                dy = traps[index].screenY((byte) 0) - camera.y - (camera.viewHeight >> 1);
        }
        // Moves a quarter of the offset per call, so repeated calls ease in. The shift rounds
        // down, so a positive offset under 4 stops moving while a negative one keeps stepping by
        // at least 1 (e.g. -3 >> 2 is -1).
        moveCamera(dx >> 2, dy >> 2);
    }

    public final void scrollToPlayer(byte unusedFlag1, byte unusedFlag2, byte unusedFlag3) {
        // Shift binds more loosely than minus, so the whole offset is quartered.
        moveCamera(player.screenX((byte) 0) - camera.x - (camera.viewWidth >> 1) >> 2,
                   player.screenY((byte) 0) - camera.y - (camera.viewHeight >> 1) >> 2);
    }

    public final void scrollToProjectile(int index, byte unusedFlag1, byte unusedFlag2) {
        // Projectiles are followed by their centre, at an eighth of the offset per call.
        moveCamera(projectiles[index].getCenterX((byte) 0) - camera.x - (camera.viewWidth >> 1) >> 3,
                   projectiles[index].getCenterY((byte) 0) - camera.y - (camera.viewHeight >> 1) >> 3);
    }

    private void moveCamera(int dx, int dy) {
        camera.x += dx;
        camera.y += dy;
        // Clamps x into [0, level.width - viewWidth], and y likewise, one unit per loop pass. If
        // the view is larger than the map, the last two loops run last and leave a negative
        // coordinate.
        if (camera.x < 0 || camera.y < 0 || camera.x + camera.viewWidth > level.width || camera.y + camera.viewHeight > level.height) {
            while (camera.x < 0) camera.x++;
            while (camera.y < 0) camera.y++;
            while (camera.x + camera.viewWidth > level.width) camera.x--;
            while (camera.y + camera.viewHeight > level.height) camera.y--;
        }
    }

    // Full paint: background, tiles, player, enemies, traps with correct depth ordering
    public final void paintAll(Graphics g) {
        // Areas with no tile show this colour.
        g.setColor(0x4D452F);
        g.fillRect(camera.viewX, camera.viewY, camera.viewWidth, camera.viewHeight);
        // Ground tiles go first, so everything drawn after overlaps them.
        paintTiles(g);

        // The player is not in drawOrder, so it is drawn beneath every top-layer tile, enemy and
        // trap whatever its y; a dead player is skipped.
        if (player.alive)
            player.draw(g, player.getPosX() - camera.x, player.getPosY() - camera.y);

        int i, j;
        for (i = 0; i < level.topLayer.length; i++) {
            drawOrder[i][0] = 0;
            drawOrder[i][1] = i;
            // Tiles sort by their bottom edge (top y plus frame height) and figures by getPosY, so
            // a figure lower than a tile's bottom edge is drawn after it, in front.
            drawOrder[i][2] = level.topLayer[i][2] + level.frames[level.topLayer[i][0]].getHeight();
        }
        j = 0;
        for (i = level.topLayer.length; i < level.topLayer.length + enemies.length; i++) {
            drawOrder[i][0] = 1;
            drawOrder[i][1] = j;
            drawOrder[i][2] = enemies[j].getPosY();
            j++;
        }
        j = 0;
        for (i = level.topLayer.length + enemies.length; i < drawOrder.length; i++) {
            drawOrder[i][0] = 2;
            drawOrder[i][1] = j;
            drawOrder[i][2] = traps[j].getPosY();
            j++;
        }

        // Bubble sort by y
        int[] tmp = null;
        // Each pass i swaps in any later row with a smaller key, leaving the smallest remaining
        // key at slot i; only row references move. Rows with equal keys may change places, and the
        // cost grows with the square of the row count on every frame.
        for (i = 0; i < drawOrder.length; i++)
            for (j = i + 1; j < drawOrder.length; j++)
                if (drawOrder[j][2] < drawOrder[i][2]) { tmp = drawOrder[j]; drawOrder[j] = drawOrder[i]; drawOrder[i] = tmp; }

        // With one layer or fewer the sorted pass is skipped, so top tiles, enemies and traps are
        // not drawn at all.
        if (level.layerCount > 1) {
            for (i = 0; i < drawOrder.length; i++) {
                switch (drawOrder[i][0]) {
                    case 0:
                        // Each topLayer row holds frame index, x, y and transform code. A tile is
                        // drawn when its top-left corner lies within the view widened left and up
                        // by level.screenX and level.screenY, so tiles that start above or left of
                        // the view can still show.
                        if (level.topLayer[drawOrder[i][1]][2] >= camera.y - level.screenY &&
                            level.topLayer[drawOrder[i][1]][2] <= camera.y + camera.viewHeight &&
                            level.topLayer[drawOrder[i][1]][1] >= camera.x - level.screenX &&
                            level.topLayer[drawOrder[i][1]][1] <= camera.x + camera.viewWidth)
                            switch (level.topLayer[drawOrder[i][1]][3]) {
                                // Codes map to Sprite transform values: 1 draws mirrored (2), 2
                                // mirrored and turned 180° (1), and 3 turned 180° (3); other codes
                                // draw nothing. Anchor 0 means top-left.
                                case 0:
                                    g.drawImage(level.frames[level.topLayer[drawOrder[i][1]][0]],
                                        level.topLayer[drawOrder[i][1]][1] - camera.x,
                                        level.topLayer[drawOrder[i][1]][2] - camera.y, 0);
                                    break;
                                case 1:
                                    g.drawRegion(level.frames[level.topLayer[drawOrder[i][1]][0]], 0, 0,
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getWidth(),
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getHeight(), 2,
                                        level.topLayer[drawOrder[i][1]][1] - camera.x,
                                        level.topLayer[drawOrder[i][1]][2] - camera.y, 0);
                                    break;
                                case 2:
                                    g.drawRegion(level.frames[level.topLayer[drawOrder[i][1]][0]], 0, 0,
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getWidth(),
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getHeight(), 1,
                                        level.topLayer[drawOrder[i][1]][1] - camera.x,
                                        level.topLayer[drawOrder[i][1]][2] - camera.y, 0);
                                    break;
                                case 3:
                                    g.drawRegion(level.frames[level.topLayer[drawOrder[i][1]][0]], 0, 0,
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getWidth(),
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getHeight(), 3,
                                        level.topLayer[drawOrder[i][1]][1] - camera.x,
                                        level.topLayer[drawOrder[i][1]][2] - camera.y, 0);
                            }
                        break;
                    case 1:
                        // Dead enemies keep their sorted slot but are not drawn. Traps are drawn
                        // only while visible.
                        if (enemies[drawOrder[i][1]].alive)
                            enemies[drawOrder[i][1]].draw(g, enemies[drawOrder[i][1]].getPosX() - camera.x, enemies[drawOrder[i][1]].getPosY() - camera.y);
                        break;
                    case 2:
                        if (traps[drawOrder[i][1]].visible)
                            traps[drawOrder[i][1]].draw(g, traps[drawOrder[i][1]].getPosX() - camera.x, traps[drawOrder[i][1]].getPosY() - camera.y);
                }
            }
        }
    }

    // Paint with boss
    public final void paintWithBoss(Graphics g) {
        // Same steps as paintAll on a white background, with the boss as the central object and
        // projectiles in place of enemies and traps; drawOrder must come from
        // allocateDrawOrderItems.
        g.setColor(255, 255, 255);
        g.fillRect(camera.viewX, camera.viewY, camera.viewWidth, camera.viewHeight);
        paintTiles(g);

        // The boss is drawn only while active and, like the player in paintAll, beneath every
        // sorted row.
        if (boss.active)
            boss.draw(g, boss.getPosX() - camera.x, boss.getPosY() - camera.y);

        int i, j;
        for (i = 0; i < level.topLayer.length; i++) {
            drawOrder[i][0] = 0;
            drawOrder[i][1] = i;
            drawOrder[i][2] = level.topLayer[i][2] + level.frames[level.topLayer[i][0]].getHeight();
        }
        j = 0;
        for (i = level.topLayer.length; i < drawOrder.length; i++) {
            drawOrder[i][0] = 1;
            drawOrder[i][1] = j;
            // Projectiles sort and draw by getPosX and getPosY, while scrollToProjectile follows
            // their centre.
            drawOrder[i][2] = projectiles[j].getPosY();
            j++;
        }

        // Bubble sort by y
        int[] tmp = null;
        for (i = 0; i < drawOrder.length; i++)
            for (j = i + 1; j < drawOrder.length; j++)
                if (drawOrder[j][2] < drawOrder[i][2]) { tmp = drawOrder[j]; drawOrder[j] = drawOrder[i]; drawOrder[i] = tmp; }

        // As in paintAll, a single-layer map skips the top tiles and projectiles.
        if (level.layerCount > 1) {
            for (i = 0; i < drawOrder.length; i++) {
                switch (drawOrder[i][0]) {
                    case 0:
                        if (level.topLayer[drawOrder[i][1]][2] >= camera.y - level.screenY &&
                            level.topLayer[drawOrder[i][1]][2] <= camera.y + camera.viewHeight &&
                            level.topLayer[drawOrder[i][1]][1] >= camera.x - level.screenX &&
                            level.topLayer[drawOrder[i][1]][1] <= camera.x + camera.viewWidth)
                            switch (level.topLayer[drawOrder[i][1]][3]) {
                                case 0:
                                    g.drawImage(level.frames[level.topLayer[drawOrder[i][1]][0]],
                                        level.topLayer[drawOrder[i][1]][1] - camera.x,
                                        level.topLayer[drawOrder[i][1]][2] - camera.y, 0);
                                    break;
                                case 1:
                                    g.drawRegion(level.frames[level.topLayer[drawOrder[i][1]][0]], 0, 0,
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getWidth(),
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getHeight(), 2,
                                        level.topLayer[drawOrder[i][1]][1] - camera.x,
                                        level.topLayer[drawOrder[i][1]][2] - camera.y, 0);
                                    break;
                                case 2:
                                    g.drawRegion(level.frames[level.topLayer[drawOrder[i][1]][0]], 0, 0,
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getWidth(),
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getHeight(), 1,
                                        level.topLayer[drawOrder[i][1]][1] - camera.x,
                                        level.topLayer[drawOrder[i][1]][2] - camera.y, 0);
                                    break;
                                case 3:
                                    g.drawRegion(level.frames[level.topLayer[drawOrder[i][1]][0]], 0, 0,
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getWidth(),
                                        level.frames[level.topLayer[drawOrder[i][1]][0]].getHeight(), 3,
                                        level.topLayer[drawOrder[i][1]][1] - camera.x,
                                        level.topLayer[drawOrder[i][1]][2] - camera.y, 0);
                            }
                        break;
                    case 1:
                        // Inactive projectiles keep their sorted slot but are not drawn.
                        if (projectiles[drawOrder[i][1]].active)
                            projectiles[drawOrder[i][1]].draw(g, projectiles[drawOrder[i][1]].getPosX() - camera.x, projectiles[drawOrder[i][1]].getPosY() - camera.y);
                }
            }
        }
    }

    // Paint the ground layer tiles that are in view
    private void paintTiles(Graphics g) {
        // Ground tiles are drawn in array order without sorting, using the same visibility margin
        // and transform codes as the top layer.
        for (int i = 0; i < level.groundLayer.length; i++) {
            if (level.groundLayer[i][2] >= camera.y - level.screenY &&
                level.groundLayer[i][2] <= camera.y + camera.viewHeight &&
                level.groundLayer[i][1] >= camera.x - level.screenX &&
                level.groundLayer[i][1] <= camera.x + camera.viewWidth)
                switch (level.groundLayer[i][3]) {
                    case 0:
                        g.drawImage(level.frames[level.groundLayer[i][0]],
                            level.groundLayer[i][1] - camera.x,
                            level.groundLayer[i][2] - camera.y, 0);
                        break;
                    case 1:
                        g.drawRegion(level.frames[level.groundLayer[i][0]], 0, 0,
                            level.frames[level.groundLayer[i][0]].getWidth(),
                            level.frames[level.groundLayer[i][0]].getHeight(), 2,
                            level.groundLayer[i][1] - camera.x,
                            level.groundLayer[i][2] - camera.y, 0);
                        break;
                    case 2:
                        g.drawRegion(level.frames[level.groundLayer[i][0]], 0, 0,
                            level.frames[level.groundLayer[i][0]].getWidth(),
                            level.frames[level.groundLayer[i][0]].getHeight(), 1,
                            level.groundLayer[i][1] - camera.x,
                            level.groundLayer[i][2] - camera.y, 0);
                        break;
                    case 3:
                        g.drawRegion(level.frames[level.groundLayer[i][0]], 0, 0,
                            level.frames[level.groundLayer[i][0]].getWidth(),
                            level.frames[level.groundLayer[i][0]].getHeight(), 3,
                            level.groundLayer[i][1] - camera.x,
                            level.groundLayer[i][2] - camera.y, 0);
                }
        }
    }
}
