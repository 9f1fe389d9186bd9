/*
 * Keeps a 12-row board of gems taken from a pool of 144 preallocated objects, plus a parallel byte
 * table of cell types that hasMatch reads. create takes a pool slot, places the gem in grid, works
 * out its settled row and calls setFlags, which draws it into the shared off-screen image and
 * writes its type cell; remove undoes all of this and marks the column for compaction.
 * scanForMatch walks the live grid objects and records match triples in GameState.scratchBytes,
 * onMatched marks gems and feeds per-column weights and effects, and dropAllColumns later packs
 * each marked column down. initBoard must run before create or any lookup, and createBuffer must
 * run before anything draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Viên đá quý trên bàn chơi
 *
 */
public final class Gem {

    /**
     * Both tables are indexed [row][column], with 12 rows and GameState.columnCount columns.
     */
    public static Gem[][] grid;
    /**
     * One byte per cell, written by refreshCell: -1 for an empty cell or empty gem, 127 for a wall
     * (which hasMatch treats as matching any type), otherwise the gem's kind.
     */
    public static byte[][] types;
    /**
     * slot is the gem's pool index. The low byte of flags is the kind, bits 8-15 are a level that
     * draw uses, and 0x1000000, 0x2000000 and 0x8000000 are the empty, wall and moved bits.
     */
    public int slot, flags, groupIndex;
    /**
     * row indexes grid and fallRow indexes types and the drawn image, so the two can differ until
     * dropColumn runs; a nonzero offsetX or offsetY makes scanForMatch treat the gem as absent.
     */
    public int column, row, fallRow, span, offsetX, offsetY;
    /**
     * frameTick at the moment the gem was matched; update compares it with the group's lockTimer.
     */
    public int stamp;
    public Gem next;
    public boolean active;
    public static Gem[] pool;
    public static int poolId = -1;
    private static final int ROWS = 12;
    private static final int TILE_SIZE = 10;
    public static Image image;
    public static Graphics graphics;
    public static Image spareImage;
    /**
     * Highest fallRow per column that dropAllColumns must pack down to; raiseFloor only ever
     * raises it, and dropAllColumns ignores values of 0 or below.
     */
    public static byte[] columnFloor;

    /**
     * Khởi tạo ban đầu
     *
     */
    public static void initBoard() {
        grid = null;
        // Sized from GameState.columnCount, so that value must be set before this call.
        grid = new Gem[ROWS][GameState.columnCount];
        types = new byte[ROWS][GameState.columnCount];
        for (int i = 0; i < ROWS; ++i) {
            for (int j = 0; j < GameState.columnCount; ++j) {
                // Every cell starts at -1, so an empty board never reports a match.
                types[i][j] = -1;
            }
        }
        columnFloor = new byte[GameState.columnCount];
        // The heap id hands out indices 0 to 143, which are used directly as indices into pool.
        Gem.poolId = GameCanvas.allocHeap(144);
        GameCanvas.resetHeap(Gem.poolId);
        Gem.pool = new Gem[144];
        for (int i = 0; i < 144; ++i) {
            pool[i] = new Gem();
        }
    }

    /**
     * Xóa dữ liệu bàn chơi
     *
     */
    public static void clearBoard() {
        // After this, create, gemAt, typeAt and draw all dereference null until initBoard runs
        // again.
        grid = null;
        types = null;

        Gem.pool = null;
        columnFloor = null;
    }

    public static final void setClipRect(int x, int y, int w, int h) {
        Gem.graphics.setClip(x, y, w, h);
    }

    /**
     * Xóa ô hiện tại trong bảng loại
     *
     */
    private void clearCell() {
        // Uses fallRow, not row, because the type table mirrors settled positions.
        types[this.fallRow][this.column] = -1;
    }

    /**
     * Đã khớp kiểm tra
     *
     */
    public final boolean hasMatch() {
        // Decides a match from the type table alone, centred on the settled cell.
        final int cellRow = this.fallRow;
        final int column = this.column;
        final int ownType = types[cellRow][column];
        int runLength = 0;
        // Scans five cells from column-2 to column+2, counting runs where 127 matches anything.
        // Example: 3,127,3,5,5 with own type 3 gives a run of 3 when the first 5 is reached, so it
        // returns true.
        for (int i = -2; i <= 2; ++i) {
            final int cellType = typeAt(cellRow, column + i);
            if (cellType != ownType && cellType != 127) {
                if (runLength > 0) {
                    if (runLength >= 3) {
                        return true;
                    }
                    runLength = 0;
                }
            } else {
                ++runLength;
            }
        }
        // Catches a run that reaches column+2 without being broken.
        if (runLength >= 3) {
            return true;
        }
        // Only the two cells below are checked, so a gem completes a vertical match only when it
        // sits on top of it.
        int oneBelow = typeAt(cellRow + 1, column);
        int twoBelow = typeAt(cellRow + 2, column);
        if (oneBelow == 127 && twoBelow == 127) {
            return false;
        }
        // A single wall below stands in for the own type; two walls below are rejected above.
        // Example: own 4 over 127 and 4 makes both values 4, so the result is true.
        if (oneBelow == 127) {
            oneBelow = ownType;
        }
        if (twoBelow == 127) {
            twoBelow = ownType;
        }
        return twoBelow == oneBelow && oneBelow == ownType;
    }

    /**
     * Cập nhật loại của ô hiện tại
     *
     */
    private void refreshCell() {
        // The empty bit wins over the wall bit, so an empty wall is stored as -1.
        int v = this.flags & 0xFF;
        if (this.isEmpty()) {
            v = -1;
        } else if (this.isWall()) {
            v = 127;
        }
        types[this.fallRow][this.column] = (byte) v;
    }

    /**
     * Loại tại vị trí cho trước
     *
     */
    private static int typeAt(int r, int c) {
        // Off-board cells read as -1, the same as an empty cell, so edges break runs.
        if (!GameCanvas.inRange(r, 0, ROWS - 1) || !GameCanvas.inRange(c, 0, GameState.columnCount - 1)) {
            return -1;
        }
        return types[r][c];
    }

    /**
     * Cờ thiết lập
     *
     */
    public final void setFlags(int v) {
        this.flags = v;
        // Drawing is skipped while GameState.isMerging, but the type cell is always updated.
        if (!GameState.isMerging) {
            this.draw();
        }
        this.refreshCell();
    }

    /**
     * Loại đá
     *
     */
    private int getKind() {
        return this.flags & 0xFF;
    }

    public final int getSortKey() {
        final GameState type = GameState.states[this.groupIndex];
        // 2560 is TILE_SIZE times 256, so the key is the row's pixel offset in the same 8.8 fixed
        // point as scrollOffset. Example: row 3 with offset 512 gives 8192.
        return this.row * 256 * 10 + type.scrollOffset;
    }

    public final int getScrollOffset() {
        return GameState.states[this.groupIndex].scrollOffset;
    }

    private int getTypeFlags() {
        return GameState.states[this.groupIndex].stateFlags;
    }

    /**
     * Có trống không
     *
     */
    public final boolean isEmpty() {
        return (this.flags & 0x1000000) == 0x1000000;
    }

    public final boolean isWall() {
        return (this.flags & 0x2000000) == 0x2000000;
    }

    private boolean isMoved() {
        return (this.flags & 0x8000000) == 0x8000000;
    }

    public final Gem getBottom() {
        return grid[this.row + this.span - 1][this.column];
    }

    /**
     * Đá ở đây
     *
     */
    public static Gem gemAt(int row, int column) {
        if (!GameCanvas.inRange(row, 0, ROWS - 1) || !GameCanvas.inRange(column, 0, GameState.columnCount - 1)) {
            return null;
        }
        return grid[row][column];
    }

    /**
     * Có thể thả hay không
     *
     */
    private boolean isDroppable() {
        // Compares the group's state flags with a fixed threshold.
        return this.getTypeFlags() <= 5242882;
    }

    public final boolean canSwapWith(Gem other) {
        // Null is never compatible. Gems in the same group always are, and gems in different
        // groups are compatible only when both groups pass isDroppable. The scans use this as
        // their "same run" test.
        return null != other && (other.groupIndex == this.groupIndex || (other.isDroppable() && this.isDroppable()));
    }

    /**
     * Chỉ định độ cao
     *
     */
    public final void moveToRow(int v) {
        // Only grid moves; fallRow and the type table are left for dropColumn. The value must lie
        // in 0..11.
        grid[this.row][this.column] = null;
        this.row = v;
        grid[this.row][this.column] = this;
    }

    public static Gem topGemInColumn(int column) {
        // Scans from row 0 downward, so it returns the uppermost gem, or null for an empty column.
        for (int i = 0; i < ROWS; ++i) {
            if (grid[i][column] != null) {
                return grid[i][column];
            }
        }
        return null;
    }

    public final int getX() {
        return this.column * TILE_SIZE + GameState.boardLeft;
    }

    public final int getY() {
        // Example: row 2 with scrollOffset 768 gives 40 + 20 + 3 = 63.
        return 40 + this.row * TILE_SIZE + (GameState.states[this.groupIndex].scrollOffset >> 8);
    }

    public final GameState getGroup() {
        return GameState.states[this.groupIndex];
    }

    private void propagateMatch() {
        int startCol = this.column;
        int endCol = this.column;
        // Grows the run out to four cells on each side of this gem, but a side grows only while
        // its next cell touches the current end (the difference checks). Past distance two it
        // grows only while endCol-startCol is under 4, so the run is never wider than five cells.
        for (int i = 1; i <= 4; ++i) {
            if (this.column + i - endCol == 1) {
                final Gem gemAt = gemAt(this.row, this.column + i);
                if (gemAt != null && this.canSwapWith(gemAt) && (i <= 2 || endCol - startCol < 4)) {
                    // An empty neighbour is first given kind 1, which clears its empty and wall
                    // bits, so onMatched does not return early; it is matched without adding
                    // column weight.
                    if (gemAt.isEmpty()) {
                        gemAt.setFlags(1);
                        gemAt.onMatched(true, this, false);
                    } else {
                        gemAt.onMatched(true, this, true);
                    }
                    ++endCol;
                }
            }
            if (this.column - i - startCol == -1) {
                final Gem gemAt2 = gemAt(this.row, this.column - i);
                if (gemAt2 != null && this.canSwapWith(gemAt2) && (i <= 2 || endCol - startCol < 4)) {
                    if (gemAt2.isEmpty()) {
                        gemAt2.setFlags(1);
                        gemAt2.onMatched(true, this, false);
                    } else {
                        gemAt2.onMatched(true, this, true);
                    }
                    --startCol;
                }
            }
        }
    }

    /**
     * Xử lý khi đá bị khớp
     *
     */
    public final void onMatched(boolean horizontal, Gem trigger, boolean addWeight) {
        // An already-cleared gem is ignored, so repeated triggers do not stack effects.
        if (this.isEmpty()) {
            return;
        }
        if (trigger != null) {
            Effect.spawn(5, 3, this.getX(), this.getY());
        }
        if (!GameState.isSpecialGem(trigger)) {
            if (this.getGroup().stackDepth >= 1) {
                Effect.addEffect(5, 2, this);
            } else {
                Effect.addEffect(5, 3, this);
            }
        }
        final Effect addEffect = Effect.addEffect(3, 0, this);
        addEffect.color = GameState.kindColors[this.flags & 0xFF];
        // A wall hit by a special gem is queued in spareTiles. A kind-2 wall that triggers itself
        // marks itself empty and moved, then spreads the match sideways through propagateMatch.
        if (this.isWall()) {
            if (GameState.isSpecialGem(trigger)) {
                final int nextIndex = GameCanvas.popHeap(GameState.freeQueue);
                GameState.spareTiles[nextIndex] = this;
            } else if (this == trigger && trigger.getKind() == 2 && !this.isEmpty()) {
                trigger.flags |= 0x9000000;
                this.stamp = GameCanvas.frameTick;
                trigger.propagateMatch();
            }
        }
        if (!GameState.isSpecialGem(trigger)) {
            // Adds the empty and moved bits, so setFlags below stores -1 in the type cell. Level 4
            // (1024) is added only for a trigger-less match while no shake is running. A kind-1
            // trigger starts shakeTimer, and a kind-2 trigger sets level 2 and, for walls, accrues
            // the group's energy.
            int flags = this.flags | 0x9000000;
            if (trigger == null) {
                if (GameState.shakeTimer > 0) {
                    flags |= 0;
                } else {
                    flags |= 1024;
                }
            } else if (trigger.getKind() == 1) {
                flags |= 0;
                GameState.shakeTimer = 30000;
            } else if (trigger.getKind() == 2) {
                flags |= 512;
                if (this.isWall()) {
                    final GameState type = this.getGroup();
                    type.accrueEnergy(false);
                    type.lastTick = -1;
                }
            }
            this.setFlags(flags);
        }
        this.stamp = GameCanvas.frameTick;
        final GameState state = GameState.states[this.groupIndex];
        // Horizontal and vertical matches use different speedTable entries, with a second pair for
        // hurry mode.
        final short horizontalWeight = GameState.speedTable[GameState.isHurry ? 7 : 6];
        final short verticalWeight = GameState.speedTable[GameState.isHurry ? 9 : 8];
        if (!GameState.isSpecialGem(trigger)) {
            // Only matches that asked for weight add to the column's weight and count.
            if (addWeight) {
                state.columnWeights[this.column] += (horizontal ? horizontalWeight : verticalWeight);
                ++state.columnCounts[this.column];
            }
            final Gem head = state.columnHeads[this.column];
            // Keeps the matched gem with the largest row, the lowest on screen, as the column's
            // head.
            if (head == null || head.row < this.row) {
                state.columnHeads[this.column] = this;
            }
            // isLanded guards the queue, so a group's index is pushed onto dropColumns only once
            // while the flag stays set.
            if (!state.isLanded) {
                final int dropIndex = GameCanvas.popHeap(GameState.dropQueue);
                GameState.dropColumns[dropIndex] = (byte) state.columnIndex;
                state.isLanded = true;
            }
        }
        // Set last so that update sees the moved bit even when no setFlags call happened above.
        this.flags |= 0x8000000;
    }

    private static int distance(Gem a, Gem b) {
        if (a == null || b == null) {
            return 0;
        }
        // Signed, so a must lie after b on the scan axis; along one axis the other difference is
        // 0. Example: columns 7 and 5 in the same row give 2, meaning a run of three cells.
        return Math.max(a.column - b.column, a.row - b.row);
    }

    /**
     * Quét khớp theo hàng hoặc theo cột
     *
     */
    private boolean scanForMatch(boolean horizontal, boolean wildcard) {
        // The scan tracks one run: secondMatch is its start, currentGem its end, firstMatch the
        // first non-wall gem (whose flags define the colour), and wildcard2 the most recent wall,
        // which may be shared with the next run.
        if (this.isEmpty()) {
            return false;
        }
        int matchCount = 0;
        Gem wildcard2 = null;
        Gem firstMatch = null;
        Gem secondMatch = null;
        Gem currentGem = null;
        for (int i = -2; i <= 2; ++i) {
            Gem gem;
            if (horizontal) {
                gem = gemAt(this.row, this.column + i);
            } else {
                gem = gemAt(this.row + i, this.column);
            }

            // Gems still sliding by a pixel offset count as gaps.
            if (gem != null && (gem.offsetX != 0 || gem.offsetY != 0)) {
                gem = null;
            }
            Gem wildTarget = null;
            // A gap or an incompatible gem ends the scan if a run of three already exists or this
            // is the last cell; otherwise the run restarts.
            if (!this.canSwapWith(gem)) {
                if (distance(currentGem, secondMatch) >= 2 || i >= 2) {
                    break;
                }
                secondMatch = null;
                currentGem = null;
                firstMatch = null;
            } else {
                // With no run yet, or a run that began on an empty gem, this gem starts a new run.
                // A non-wall gem fixes the colour at once, while a wall falls through to become
                // the pending wildcard.
                if (secondMatch == null || secondMatch.isEmpty()) {
                    secondMatch = gem;
                    currentGem = gem;
                    if (gem == null || gem.isEmpty()) {
                        continue;
                    }
                    if (!gem.isWall()) {
                        firstMatch = gem;
                        continue;
                    }
                    wildTarget = gem;
                } else if (!currentGem.canSwapWith(gem)) {
                    break;
                } else if (!gem.isWall() || gem.isEmpty()) {
                    if (firstMatch == null || firstMatch.flags == gem.flags) {
                        currentGem = gem;
                        if (firstMatch == null) {
                            firstMatch = gem;
                        }
                        continue;
                    }
                    if (distance(currentGem, secondMatch) >= 2) {
                        break;
                    }
                    if (currentGem.isWall()) {
                        wildcard2 = currentGem;
                        secondMatch = currentGem;
                    } else {
                        secondMatch = gem;
                        wildcard2 = null;
                    }
                    firstMatch = gem;
                    currentGem = gem;
                    continue;
                } else if (wildcard2 != null) {
                    if (distance(currentGem, secondMatch) >= 2) {
                        break;
                    }
                    if (!currentGem.isWall()) {
                        firstMatch = currentGem;
                        secondMatch = currentGem;
                    } else {
                        secondMatch = gem;
                        firstMatch = null;
                    }
                    currentGem = gem;
                    wildTarget = gem.isEmpty() ? null : gem;
                } else {
                    currentGem = gem;
                    wildTarget = (gem.isEmpty() ? null : gem);
                }
            }
            // Only the wall branches and the reset branch reach this line, so wildcard2 ends up as
            // the latest wall or null.
            wildcard2 = wildTarget;
        }
        // A match needs the run's start and end at least two cells apart, which means three cells.
        boolean result = distance(currentGem, secondMatch) >= 2;
        if (firstMatch != null && firstMatch.isEmpty()) {
            result = false;
        }
        if (result && wildcard2 != null) {
            // Addition binds tighter than the shift, so this sets bit 16 plus firstMatch.flags on
            // the wall, with Java taking the shift count modulo 32.
            wildcard2.flags |= 1 << 16 + firstMatch.flags;
        }
        if (result && !wildcard) {
            // Each match takes three bytes: the start slot, the end slot, and the wall slot or -1.
            int offset = GameState.pendingCount * 3;
            GameState.scratchBytes[offset] = (byte) secondMatch.slot;
            GameState.scratchBytes[offset + 1] = (byte) currentGem.slot;
            GameState.scratchBytes[offset + 2] = (byte) (wildcard2 == null ? -1 : wildcard2.slot);
            ++GameState.pendingCount;
            // Matches that use a wall are moved into the first entry.
            if (wildcard2 != null) {
                moveLastMatchToFront();
            }
        }
        return result;
    }

    /**
     * Đưa kết quả khớp cuối cùng lên đầu bộ đệm
     *
     */
    private static void moveLastMatchToFront() {
        // Swaps the first triple with the last and does nothing for a single entry. Example:
        // pendingCount 3 gives n = 6, so bytes 6-8 trade places with bytes 0-2.
        if (GameState.pendingCount > 1) {
            final int n = (GameState.pendingCount - 1) * 3;
            byte b = GameState.scratchBytes[n];
            GameState.scratchBytes[n] = GameState.scratchBytes[0];
            GameState.scratchBytes[0] = b;
            b = GameState.scratchBytes[n + 1];
            GameState.scratchBytes[n + 1] = GameState.scratchBytes[1];
            GameState.scratchBytes[1] = b;
            b = GameState.scratchBytes[n + 2];
            GameState.scratchBytes[n + 2] = GameState.scratchBytes[2];
            GameState.scratchBytes[2] = b;
        }
    }

    /**
     * Kiểm tra khớp theo cả hai hướng
     *
     */
    public final boolean checkMatches(boolean wildcard) {
        // The non-short-circuit | makes both directions scan and record their matches even when
        // the first one succeeds.
        final boolean hasMatches = this.scanForMatch(true, wildcard) | this.scanForMatch(false, wildcard);
        GameState.hasMatches = hasMatches;
        return hasMatches;
    }

    /**
     * Khởi tạo đối tượng
     *
     */
    public static Gem create(int groupIndex, int flags, int row, int column) {
        // Fields are reset because pool objects are reused. The grid entry is written before
        // resetFallRow, which looks at grid, and setFlags comes last because refreshCell needs
        // fallRow.
        final int nextIndex = GameCanvas.popHeap(Gem.poolId);
        final Gem gem = Gem.pool[nextIndex];
        gem.slot = nextIndex;
        gem.next = null;
        gem.groupIndex = groupIndex;
        gem.row = row;
        gem.column = column;
        gem.span = 1;
        gem.active = true;
        grid[row][column] = gem;
        gem.offsetY = 0;
        gem.offsetX = 0;
        gem.resetFallRow();
        gem.setFlags(flags);
        // columnHeights falls as gems are added; the sound plays when it reaches one above minCount.
        --GameState.columnHeights[column];
        if (GameState.columnHeights[column] == GameState.warnRow + 1) {
            GameCanvas.playSound(6);
        }
        // remove decrements this count, and a count of zero triggers the clear-board bonus.
        ++GameState.gemCount;
        return gem;
    }

    public final void remove() {
        // Paints the background tile over the gem's cell in the off-screen image, using the same
        // position formula as draw.
        Gem.setClipRect(1 + this.column * TILE_SIZE, this.fallRow * TILE_SIZE - 8, TILE_SIZE, TILE_SIZE);
        Gem.graphics.drawImage(GameState.tileImage, 0, 0, 0);
        if (GameState.levelKind == 2) {
            Gem.graphics.setColor(16711680);
            Gem.graphics.drawLine(1, 11, GameState.tileImage.getWidth() - 2, 11);
        }
        // Repeats until neither swap slot refers to this gem, so the loop relies on swapSelected
        // clearing them.
        while (GameState.swapFirst == this || GameState.swapSecond == this) {
            GameState.swapSelected();
        }
        this.clearCell();
        // Removing a gem below the column's top leaves a hole, so the column is marked for
        // dropColumn.
        if (this.fallRow > GameState.columnHeights[this.column]) {
            raiseFloor(this.fallRow, this.column);
        }
        ++GameState.columnHeights[this.column];
        grid[this.row][this.column] = null;
        // Returns the slot to the heap so create can reuse this object.
        GameCanvas.removeFromHeap(Gem.poolId, this.slot);
        this.active = false;
        --GameState.gemCount;
        if (GameState.gemCount == 0 && 4 == GameState.gameState) {
            GameState.addScore(GameState.columnCount, 458752);
        }
    }

    private void resetFallRow() {
        // The top gem stacks just above the column height before create lowers it. Example: a
        // height of 9 gives fallRow 8, and the height then becomes 8.
        if (topGemInColumn(this.column) == this) {
            this.fallRow = GameState.columnHeights[this.column] - 1;
        } else {
            int n = 0;
            // Otherwise it counts the gems below it in grid and settles directly above them.
            // Example: two gems below give fallRow 9, and the column is marked for packing.
            for (int i = 11; i >= 0; --i) {
                final Gem gemAt = gemAt(i, this.column);
                if (gemAt == this) {
                    break;
                }
                if (null != gemAt) {
                    ++n;
                }
            }
            this.fallRow = 12 - n - 1;
            raiseFloor(this.fallRow, this.column);
        }
    }

    private static void raiseFloor(int row, int column) {
        // Keeps the highest row requested, so one dropColumn call covers every hole in the column.
        if (columnFloor[column] < row) {
            columnFloor[column] = (byte) row;
        }
    }

    private static void dropColumn(int fromRow, int column) {
        // n is the next settled row, counted up from the bottom (11) and lowered for every gem
        // met. Only gems at or above fromRow are moved and redrawn. Example: fallRows 11 and 7
        // with fromRow 9 leave the first at 11 and move the second to 10.
        int n = 11;
        for (int i = 11; i >= 0; --i) {
            final Gem gemAt = gemAt(i, column);
            if (null != gemAt) {
                if (gemAt.fallRow <= fromRow) {
                    gemAt.fallRow = n;
                    gemAt.refreshCell();
                    if (gemAt.getTypeFlags() != 101711872) {
                        gemAt.draw();
                    }
                }
                --n;
            }
        }
        // Every row above the packed stack is cleared in the type table.
        for (int j = n; j >= 0; --j) {
            types[j][column] = -1;
        }
    }

    /**
     * Rơi mỗi cột
     *
     */
    public static void dropAllColumns() {
        for (int i = 0; i < GameState.columnCount; ++i) {
            // Resetting to -1 lets raiseFloor mark any row, including 0, again.
            if (columnFloor[i] > 0) {
                dropColumn(columnFloor[i], i);
                columnFloor[i] = -1;
            }
        }
    }

    /**
     * Tạo bộ đệm cho đá quý
     *
     */
    public static void createBuffer(int column) {
        // Twelve rows drawn at fallRow*10-8 span y = -8 to 112, and the 1-pixel x margin on each
        // side gives the extra 2 in the width.
        Gem.image = Image.createImage(column * TILE_SIZE + 2, 112);
        Gem.graphics = Gem.image.getGraphics();
    }

    /**
     * Đá được vẽ
     *
     */
    public final void draw() {
        final int x = this.column * TILE_SIZE + 1;
        final int y = this.fallRow * TILE_SIZE - 8;
        final Image[] images = GameCanvas.iconImages;
        final int kind = this.flags & 0xFF;
        Gem.setClipRect(x, y, TILE_SIZE, TILE_SIZE);
        if (this.isEmpty()) {
            final Image[] bonusImages = GameCanvas.buttonImages;
            // Empty gems show a frame of a horizontal strip chosen by their level, with level 4
            // shown as frame 2. Anchor 20 is TOP|LEFT, and the negative x shift selects the frame
            // within the clip.
            int checkLevel = (this.flags & 0xFF00) >> 8;
            if (checkLevel == 4) {
                checkLevel = 2;
            }
            Gem.graphics.drawImage(bonusImages[0], -checkLevel * TILE_SIZE + x, y, 20);
        } else {
            if (this.isWall()) {
                final int wallKind = this.flags & 0xFF;
                // Walls skip the colour strip and use a separate cached image for each kind.
                Gem.graphics.drawImage(GameCanvas.imageCache[39 + wallKind], x, y, 20);
                return;
            }
            final int colorIndex = GameState.kindColors[kind];
            Gem.graphics.drawImage(images[0], -colorIndex * TILE_SIZE + x, y, 20);
        }
    }

    /**
     * Cập nhật hiệu ứng gắn với viên đá và đặt vị trí của nó theo viên đá
     *
     * @param  effect hiệu ứng
     * @return false nếu hiệu ứng dừng lại hoặc viên đá đang nằm sát viên đá bên dưới
     */
    public final boolean update(Effect effect) {
        // Effects bound to a removed gem are switched off.
        if (!this.active) {
            effect.active = false;
            return false;
        }
        final int x = this.getX() + this.offsetX;
        int y = this.getY() + this.offsetY;
        boolean update = true;
        final int type = effect.effectType;
        final int frame = effect.state;
        final GameState state = this.getGroup();
        if (2 == type) {
            if (101711872 != this.getGroup().stateFlags) {
                effect.setFrame(5, 4, 4);
                effect.spriteFrame = -1;
                effect.color = 0;
                y += 5;
            }
        } else {
            final int stateFlags = state.stateFlags;
            if (3 == type && effect.finished) {
                effect.active = false;
                return false;
            }
            if (5 == type) {
                if (frame != 3 && frame != 2) {
                    if (GameState.gameState == 8) {
                        return false;
                    }
                    if (frame != 0) {
                        effect.setPose(0, 1);
                    }
                    // forced is also set while the group's lockTimer is later than this gem's
                    // match stamp.
                    boolean forced = GameState.gameState == 8 || (12582916 == stateFlags && state.lockTimer > this.stamp);
                    // When the group's energy has run out, or the match is forced, a level of 2 or
                    // more drops to 1 and is redrawn. The effect then ends and the moved bit
                    // clears, unless both the group's 0x800000 bit and the gem's moved bit are set
                    // and nothing forces the end; GameState.forceFall keeps it running either way.
                    if ((0x100000 & stateFlags) == 1048576 && state.accumulated <= 0L || forced) {
                        if ((this.flags & 0xFF00) >> 8 >= 2) {
                            this.flags &= 0xFFFF00FF;
                            this.setFlags(this.flags | 0x100);
                        }
                        if (((0x800000 & stateFlags) == 0 || (this.flags & 0x8000000) == 0 || forced) && !GameState.forceFall) {
                            effect.active = false;
                            this.flags &= 0xF7FFFFFF;
                            return false;
                        }
                    }
                    update = false;
                    // Cells holding this same gem (a tall span) are skipped. The result is true at
                    // the first cell holding nothing or another gem, except when a moving gem sits
                    // exactly one tile (10 px) below, which means this gem is resting on it.
                    for (int i = 1; i <= 4; ++i) {
                        final Gem gemAt = gemAt(this.row + i, this.column);
                        if (null != gemAt && gemAt.isMoved() && i == 1 && gemAt.getY() - this.getY() == 10) {
                            update = false;
                            break;
                        }
                        if (null == gemAt || gemAt.slot != this.slot) {
                            update = true;
                            break;
                        }
                    }
                } else {
                    // Frames 2 and 3 play out, then reset to frame 0 on layer 0.
                    if (frame == 3 && state.stackDepth > 1) {
                        effect.setPose(2, 1);
                    }
                    if (effect.finished) {
                        effect.setFrame(5, 0, 1);
                        effect.color = 0;
                        effect.setLayer(0);
                        return false;
                    }
                }
            }
        }
        // Reached by every branch that keeps the effect, so it follows the gem's pixel position
        // including offsets.
        effect.moveTo(x, y);
        return update;
    }
}
