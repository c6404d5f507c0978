/**
 * Base class for actors that move across the tile map in 16 directions.
 *
 * <ul>
 *   <li><b>0-3</b>: east, west, north, south by the full speed</li>
 *   <li><b>4-7</b>: northeast, northwest, southeast, southwest by speed / sqrt(2) on each axis</li>
 *   <li><b>8-15</b>: in-between directions using speed * cos(22.5 degrees) and
 *       speed * sin(22.5 degrees) on the two axes</li>
 * </ul>
 *
 * <p>The speed is read from <code>attributes[15]</code>, the position from
 * <code>state[8]</code> (x) and <code>state[9]</code> (y), the facing from
 * <code>state[15]</code>. State 4 in <code>state[3]</code> means walking to a target.</p>
 */
public abstract class SteeringActor extends TargetMarker {
    public int dashX;

    public int moveSpeed;

    /** Diagonal movement step (directions 4-7). Value = speed * 0.707 (1/sqrt(2)). */
    private int diagStep = -1;

    /** Short step component for directions 8-15. Value = speed * 0.383. */
    private int shortStep = -1;

    /** Long step component for directions 8-15. Value = speed * 0.923. */
    private int longStep = -1;

    /** Speed the three steps were computed for. */
    private int stepSpeed = -1;

    /** Current target X coordinate in pixels. */
    public short targetX;

    /** Current target Y coordinate in pixels. */
    public short targetY;

    /** View direction to set when the target is reached. */
    public short targetAction;

    /** Number of blocked steps since the target was set. */
    public int stuckCount;

    /** Global count of actors walking to a target with the active flag set. */
    public static byte activeCount = 0;

    /** Counter decremented on every idle update. */
    public byte cooldown = 0;

    /** Optional placement check consulted before moving. */
    public Stage listener = null;


    /**
     * Updates the actor. When the parent update returns {@code false},
     * counts down the cooldown and, in state 3, calls {@link #onWalk()}.
     *
     * @return the parent result, or {@code true} if {@link #onWalk()} was called
     */
    public boolean update() {
        boolean moved;
        // The cooldown counts down, and onWalk runs, only on updates where the parent returned
        // false. The cooldown stops at 0.
        if (!(moved = super.update())) {
            if (cooldown > 0) {
                cooldown--;
            }
            switch (state[3]) {
                case 3 -> {
                    onWalk();
                    return true;
                }
            }
        }
        return moved;
    }


    /**
     * Interacts with this actor, triggering movement to target if active.
     * If the actor has the active target flag set and is in state 4,
     * moves one step toward the target coordinates.
     */
    public void interact() {
        super.interact();
        // Only actors flagged active advance here, one step per interact call.
        if (hasAnyFlag(Flags.ACTIVE_TARGET)) {
            switch (state[3]) {
                case 4 -> {
                    moveToTarget();
                }
            }
        }
    }

    /**
     * Sets the actor's state and validates listener association.
     * If the listener exists but its attributes[13] no longer matches
     * the current stage id, clears the listener reference.
     *
     * @param state The new state value to set
     */
    public void setState(short state) {
        super.setState(state);
        // Runs on every state change, including the switch to state 4 in setTarget.
        if (listener != null && listener.attributes[13] != GameMain.levelIndex) {
            listener = null;
        }
    }

    public void onWalk() {

    }

    /**
     * Sets the target coordinates and view direction for movement.
     * When the actor reaches the target, they will face the specified direction.
     *
     * @param targetX      The target X coordinate in map pixels
     * @param targetY      The target Y coordinate in map pixels
     * @param targetAction The view direction to set when target is reached
     * @param active       {@code true} to set the active flag and count the actor in {@link #activeCount}
     */
    public final void setTarget(short targetX, short targetY, short targetAction, boolean active) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetAction = targetAction;
        this.stuckCount = 0;
        this.setFlags(Flags.TARGETING);
        // setState may drop the listener when it belongs to another level.
        this.setState((short) 4);
        // The flag guards the counter. Calling setTarget again on an already active actor does not
        // count it twice, and moveToTarget decrements only when it clears the flag.
        if (active && !hasAnyFlag(Flags.ACTIVE_TARGET)) {
            setFlags(Flags.ACTIVE_TARGET);
            activeCount++;
        }
        // Done after setState so the next moveToTarget always sees a facing mismatch.
        state[15] = -1; //reset previous facing
    }

    /**
     * Moves the actor toward their target position.
     * Only moves on one axis per call.
     * When the target is reached or the actor was blocked four times, returns to
     * state 0, faces targetAction and clears the target flags.
     */
    public final void moveToTarget() {
        // Determine direction toward target
        int dir = 0;
        // X is resolved before Y, so the walk is L-shaped: horizontal until state[8] equals
        // targetX, then vertical. When already at the target, dir stays 0 and the clamp in
        // stepDirection keeps the actor still.
        if (state[8] < targetX) {
            dir = 0; // Move right
        } else if (state[8] > targetX) {
            dir = 1; // Move left
        } else if (state[9] < targetY) {
            dir = 3; // Move down
        } else if (state[9] > targetY) {
            dir = 2; // Move up
        }
        // setTarget sets state[15] to -1, so the first call after it always refreshes the facing.
        if (dir != state[15]) {
            setFacingAndRefresh(dir);
        }
        stepDirection(state[15]);

        // Check if target reached or blocked too many times
        if (stuckCount == 4 || (state[8] == targetX && state[9] == targetY)) {
            setState((short) 0);
            setFacingAndRefresh(targetAction);
            clearFlags(Flags.TARGETING);
            if (hasAnyFlag(Flags.ACTIVE_TARGET)) {
                clearFlags(Flags.ACTIVE_TARGET);
                activeCount--;
            }
        }
    }

    /**
     * Steps one increment in the given direction without passing the target coordinates.
     *
     * @param dir Direction to step (0-15)
     */
    private final void stepDirection(short dir) {
        boundsX = state[8];
        boundsY = state[9];
        // Get current collision cell and mark as empty while we test
        int occupant = TileMap.getCell((byte) 2, boundsX, boundsY);
        // The actor's own entry in layer 2 is cleared while the new position is tested and
        // rewritten afterwards, so the actor does not block itself.
        TileMap.setCell((byte) 2, boundsX, boundsY, (byte) -1);

        // Move in calculated direction with target clamping
        moveInDirection(dir);
        // Clamping only applies to the four axis directions, so a step never overshoots the target
        // on the axis being walked. Example: speed 6, x 100, targetX 103 gives 106 from
        // moveInDirection, clamped to 103.
        switch (dir) {
            case 0 -> { // East
                if (boundsX > targetX)
                    boundsX = targetX; //Case: ended beyond target, clamp
                }
            case 1 -> { // West
                if (boundsX < targetX)
                    boundsX = targetX;
            }
            case 2 -> { // North
                if (boundsY < targetY)
                    boundsY = targetY;
            }
            case 3 -> { // South
                if (boundsY > targetY)
                    boundsY = targetY;
            }
        }
        // Verify collision and snap back if needed
        if (TileMap.getTile(boundsX, boundsY) != 0) {
            // A blocked step leaves the actor in place and counts toward the limit of four checked
            // in moveToTarget.
            stuckCount++;
            boundsX = state[8];
            boundsY = state[9];
        } else {
            state[8] = boundsX;
            state[9] = boundsY;
        }
        // Restore collision cell
        TileMap.setCell((byte) 2, boundsX, boundsY, (byte) occupant);
    }

    /**
     * Sums, over the entries of one animation of a loaded actor, bits 10-14 of each
     * entry multiplied by its weight.
     *
     * @param actor Index into {@link ResourceLoader#loadedActors}
     * @param anim Animation index
     * @return Sum of weighted values
     */
    public final static int weightedSum(int actor, int anim) {
        int sum = 0;
        Actor a;
        byte frames = (a = ResourceLoader.loadedActors[actor]).counts[anim];
        // frames is the count stored for this animation, so zero frames gives a sum of 0.
        for (int i = 0; i < frames; i++) {
            sum += a.motion(anim, i) * a.weight(anim, i);
        }
        return sum;
    }

    /**
     * Walks the tiles from a starting position in a direction and returns the
     * farthest tile without bit 1 set, stopping at the first tile with bit 2 set.
     *
     * @param dir The direction index to search (0-3)
     * @param x   Starting X coordinate
     * @param y   Starting Y coordinate
     * @param range Search distance in pixels
     * @return Array of [x, y] coordinates of the found tile
     */
    public final static int[] findBoundary(int dir, int x, int y, int range) {
        int tx = -1;
        int ty = -1;
        int tileW = TileMap.getTileWidth();
        int tileH = TileMap.getTileHeight();
        int[] tiles = null; //tile values along the search line, starting at the origin
        switch (dir) {
            case 0 -> {
                // The array length is the number of tiles from the origin tile to the tile at
                // range, inclusive. Example with 16-pixel tiles, x 40 and range 30: 70/16 - 40/16
                // + 1 = 4 - 2 + 1 = 3, covering the tiles at 32, 48 and 64.
                tiles = new int[(x + range) / tileW - x / tileW + 1];
                // Index 0 is the origin and is forced to 0, so the result is at least the origin's
                // tile edge.
                tiles[0] = 0;
                for (int i = 1; i < tiles.length; i++) {
                    tiles[i] = TileMap.getTileValue((x / tileW + i) * tileW, y);
                }
            }
            case 1 -> {
                tiles = new int[x / tileW - (x - range) / tileW + 1];
                tiles[0] = 0;
                for (int i = 1; i < tiles.length; i++) {
                    tiles[i] = TileMap.getTileValue((x / tileW - i) * tileW, y);
                }
            }
            case 2 -> {
                tiles = new int[y / tileH - (y - range) / tileH + 1];
                tiles[0] = 0;
                for (int i = 1; i < tiles.length; i++) {
                    tiles[i] = TileMap.getTileValue(x, (y / tileH - i) * tileH);
                }
            }
            case 3 -> {
                tiles = new int[(y + range) / tileH - y / tileH + 1];
                tiles[0] = 0;
                for (int i = 1; i < tiles.length; i++) {
                    tiles[i] = TileMap.getTileValue(x, (y / tileH + i) * tileH);
                }
            }
        }
        int farthest = 0;
        if (tiles != null) {
            for (int i = 0; i < tiles.length; i++) {
                // Remember the farthest tile without bit 1
                if ((tiles[i] & 1) != 1) {
                    farthest = i;
                }
                // A tile with value 2 set still counts as farthest when its low bit is clear,
                // because this check follows the one above.
                if ((tiles[i] & 2) == 2) {
                    //Hit 'the wall', stop extending from origin
                    break;
                }
            }
        }
        // The search axis is snapped to a tile edge, and the other coordinate is returned as
        // given. For dir outside 0-3 the result is {-1, -1}.
        switch (dir) {
            case 0 -> {
                tx = (x / tileW + farthest) * tileW;
                ty = y;
            }
            case 1 -> {
                tx = (x / tileW - farthest) * tileW;
                ty = y;
            }
            case 2 -> {
                tx = x;
                ty = (y / tileH - farthest) * tileH;
            }
            case 3 -> {
                tx = x;
                ty = (y / tileH + farthest) * tileH;
            }
        }
        return new int[]{tx, ty};
    }

    /* ---------------------------
     * Steering helpers (0..15)
     * --------------------------- */

    /**
     * Attempts to move the actor in the given direction if the target cell is empty.
     *
     * @param dir Direction to move (0-15)
     * @return {@code true} if the move was successful, {@code false} if blocked
     */
    public final boolean tryMove(int dir) {
        boundsX = state[8];
        boundsY = state[9];
        // Get current collision cell and mark as empty while we test
        int occupant = TileMap.getCell((byte) 2, boundsX, boundsY);
        TileMap.setCell((byte) 2, boundsX, boundsY, (byte) -1);

        // Move in the given direction
        moveInDirection(dir);
        // Check for collision at new position
        boolean move = moveIfFree(boundsX, boundsY);

        // Restore collision cell at the actor's position
        TileMap.setCell((byte) 2, state[8], state[9], (byte) occupant);
        return move;
    }

    /**
     * Attempts to move the actor to the target cell if empty.
     *
     * @param x Target center bg pixel coordinate
     * @param y Target center bg pixel coordinate
     * @return true if the move succeeded, false if the target was blocked
     */
    public final boolean moveIfFree(int x, int y) {
        boolean free = true;
        // A state[4] of 100 skips the tile test, so the position is taken as free and no alternate
        // is looked up.
        if (this.state[4] != 100) {
            // Verify collision
            free = TileMap.getTile(x, y) == 0;
        }
        // If target is occupied, try alternate position
        if (!free) {
            // getAlternatePosition works from the facing in state[15] and the attempted position
            // in boundsX/boundsY, not from the dir passed to tryMove. It returns the current
            // position when nothing is free, so an unchanged result means still blocked.
            int[] nxy = getAlternatePosition();
            x = nxy[0];
            y = nxy[1];
            if (x != this.state[8] || y != this.state[9]) {
                free = true; //set pos if 'alternate' found
            }
        }
        // Let an active listener veto the placement
        if (this.listener != null && this.listener.active) {
            if (!this.listener.checkPlacement(this, x, y)) {
                free = false;
            }
        }
        // Commit new position only if free
        if (free) {
            this.setPosition(x, y);
        }
        return free;
    }


    /**
     * Moves the actor in a direction with a given speed, but refuses to leave
     * the tile containing the given point once the actor stands inside it.
     *
     * @param dir     Direction to move (0-15)
     * @param speed   Speed in pixels for this step
     * @param targetX X coordinate inside the tile to stay in
     * @param targetY Y coordinate inside the tile to stay in
     * @return {@code true} if the move was successful, {@code false} if blocked
     */
    public final boolean moveAvoiding(int dir, int speed, int targetX, int targetY) {
        int prevV = attributes[15];
        // Changing attributes[15] makes moveInDirection recompute the cached steps for this speed.
        // After the restore below, the next moveInDirection sees stepSpeed differ and recomputes
        // them for the restored speed.
        attributes[15] = speed; // used by moveInDirection as the step size
        boolean move = true;
        boundsX = state[8];
        boundsY = state[9];
        int occupant = TileMap.getCell((byte) 2, boundsX, boundsY);
        TileMap.setCell((byte) 2, boundsX, boundsY, (byte) -1);
        moveInDirection(dir);
        // Snap the point to its tile and block a move that leaves that tile
        targetX = targetX / TileMap.getTileWidth() * TileMap.getTileWidth();
        targetY = targetY / TileMap.getTileHeight() * TileMap.getTileHeight();
        // The tile lock only applies once the current position is already inside that tile; from
        // outside, moves into or past it are allowed. Blocking here comes only from the tile lock
        // and the listener, because the tile value at the new position is not tested.
        if (GameUtil.inRect(
                state[8], state[9],
                targetX, targetY,
                targetX + TileMap.getTileWidth(), targetY + TileMap.getTileHeight())) {
            if (!GameUtil.inRect(
                    boundsX, boundsY,
                    targetX, targetY,
                    targetX + TileMap.getTileWidth(), targetY + TileMap.getTileHeight())) {
                move = false;
            }
        }
        // Let the listener veto the placement
        if (this.listener != null) {
            if (!this.listener.checkPlacement(this, boundsX, boundsY)) {
                move = false;
            }
        }
        if (!move) {
            boundsX = state[8];
            boundsY = state[9];
        } else {
            this.setPosition(boundsX, boundsY);
        }
        TileMap.setCell((byte) 2, boundsX, boundsY, (byte) occupant);
        // Every path reaches this restore because the method has no early return. An early return
        // added above would leave the temporary speed in place.
        attributes[15] = prevV; // restore the previous speed
        return move;
    }

    /**
     * Finds an alternate position when the target direction is blocked.
     * Checks diagonal and adjacent positions based on current direction.
     *
     * @return Array of [x, y] coordinates for the alternate position
     */
    public final int[] getAlternatePosition() {
        int[] alt = new int[]{this.state[8], this.state[9]};
        int[] stay = new int[]{this.state[8], this.state[9]};
        int tileW = TileMap.getTileWidth();
        short x = boundsX;
        short y = boundsY;
        // For facing 0-3 the probe is one tile to either side of the blocked position, and the
        // slide is diagonal by diagStep. For 4-7 the vertical axis is tried first, then the
        // horizontal, by the full speed. For 8-15 the same in-between offset is applied again from
        // the current position, without the map-edge limits.
        switch (this.state[15]) {
            case 0 -> {
                if (TileMap.getTile(x, y + tileW) == 0) {
                    alt[0] += diagStep;
                    alt[1] += diagStep;
                } else if (TileMap.getTile(x, y - tileW) == 0) {
                    alt[0] += diagStep;
                    alt[1] -= diagStep;
                }
            }
            case 1 -> {
                if (TileMap.getTile(x, y + tileW) == 0) {
                    alt[0] -= diagStep;
                    alt[1] += diagStep;
                } else if (TileMap.getTile(x, y - tileW) == 0) {
                    alt[0] -= diagStep;
                    alt[1] -= diagStep;
                }
            }
            case 2 -> {
                if (TileMap.getTile(x + tileW, y) == 0) {
                    alt[0] += diagStep;
                    alt[1] -= diagStep;
                } else if (TileMap.getTile(x - tileW, y) == 0) {
                    alt[0] -= diagStep;
                    alt[1] -= diagStep;
                }
            }
            case 3 -> {
                if (TileMap.getTile(x + tileW, y) == 0) {
                    alt[0] += diagStep;
                    alt[1] += diagStep;
                } else if (TileMap.getTile(x - tileW, y) == 0) {
                    alt[0] -= diagStep;
                    alt[1] += diagStep;
                }
            }
            case 4 -> { //NORTHEAST
                if (TileMap.getTile(alt[0], alt[1] - tileW) == 0) {
                    alt[1] -= attributes[15];
                } else if (TileMap.getTile(alt[0] + tileW, alt[1]) == 0)
                    alt[0] += attributes[15];
            }
            case 5 -> { //NORTHWEST
                if (TileMap.getTile(alt[0], alt[1] - tileW) == 0) {
                    alt[1] -= attributes[15];
                } else if (TileMap.getTile(alt[0] - tileW, alt[1]) == 0)
                    alt[0] -= attributes[15];
            }
            case 6 -> { //SOUTHEAST
                if (TileMap.getTile(alt[0], alt[1] + tileW) == 0) {
                    alt[1] += attributes[15];
                } else if (TileMap.getTile(alt[0] + tileW, alt[1]) == 0)
                    alt[0] += attributes[15];
            }
            case 7 -> { //SOUTHWEST
                if (TileMap.getTile(alt[0], alt[1] + tileW) == 0) {
                    alt[1] += attributes[15];
                } else if (TileMap.getTile(alt[0] - tileW, alt[1]) == 0)
                    alt[0] -= attributes[15];
            }
            case 8 -> {
                alt[0] += longStep;
                alt[1] -= shortStep;
            }
            case 9 -> {
                alt[0] -= longStep;
                alt[1] -= shortStep;
            }
            case 10 -> {
                alt[0] += shortStep;
                alt[1] += longStep;
            }
            case 11 -> {
                alt[0] -= shortStep;
                alt[1] -= longStep;
            }
            case 12 -> {
                alt[0] += longStep;
                alt[1] += shortStep;
            }
            case 13 -> {
                alt[0] -= longStep;
                alt[1] += shortStep;
            }
            case 14 -> {
                alt[0] += shortStep;
                alt[1] -= longStep;
            }
            case 15 -> {
                alt[0] -= shortStep;
                alt[1] += longStep;
            }
        }
        // Any candidate is kept only if its tile is free; otherwise the actor stays.
        if (TileMap.getTile(alt[0], alt[1]) == 0) {
            return alt;
        }
        return stay;
    }

    /**
     * Stores the speed in attribute 15 and recomputes the diagonal and
     * in-between step sizes from it.
     *
     * @param speed The speed value to use for the step calculations
     * @param force true to force update regardless of previous value
     */
    public final void updateStepSizes(int speed, boolean force) {
        attributes[15] = speed;
        // Steps are cached per speed. stepSpeed starts at -1, so the first call with any
        // non-negative speed computes them even when force is false.
        if (stepSpeed != speed) {
            force = true; // step no longer matches the speed, recompute
            stepSpeed = speed;
        }
        if (force) {
            // Worked example for speed 10: diagStep = 10000 / 1414 + 1 = 8, shortStep = 3830 /
            // 1000 + 1 = 4, longStep = 9230 / 1000 + 1 = 10. The +1 keeps every step at least 1 at
            // speed 1, and each cap keeps a step from exceeding the speed, so speed 0 gives all
            // zeros.
            diagStep = (speed * 1000 / 1414) + 1;
            diagStep = diagStep > speed ? speed : diagStep;
            shortStep = (speed * 383 / 1000) + 1;
            shortStep = shortStep > speed ? speed : shortStep;
            longStep = (speed * 923 / 1000) + 1;
            longStep = longStep > speed ? speed : longStep;
        }
    }


    /**
     * Computes the next position in {@code boundsX}/{@code boundsY} one step
     * from the current position in the given direction, staying inside the map.
     *
     * @param dir Direction to move (0-15)
     */
    public final void moveInDirection(int dir) {
        boundsX = state[8];
        boundsY = state[9];
        int speed = attributes[15];
        int worldWidth = TileMap.getWidth();
        int worldHeight = TileMap.getHeight();
        // Refreshes the cached steps whenever attributes[15] has changed since they were last
        // computed.
        updateStepSizes(attributes[15], false);
        // Calculate new position based on direction
        switch (dir) {
            case 0 -> { // East
                // Each axis moves only if the result stays strictly inside the map. The axes are
                // checked separately, so at an edge a diagonal becomes a slide along it. Example:
                // speed 4 at x 3 going west stays at 3, because 3 > 4 is false.
                if (boundsX < worldWidth - speed) {
                    boundsX += speed;
                }
            }
            case 1 -> { // West
                if (boundsX > 0 + speed) {
                    boundsX -= speed;
                }
            }
            case 2 -> { // North
                if (boundsY > 0 + speed) {
                    boundsY -= speed;
                }
            }
            case 3 -> { // South
                if (boundsY < worldHeight - speed) {
                    boundsY += speed;
                }
            }
            case 4 -> { // Northeast
                if (boundsX < worldWidth - diagStep) {
                    boundsX += diagStep;
                } // East
                if (boundsY > 0 + diagStep) {
                    boundsY -= diagStep;
                } // North
            }
            case 5 -> { // Northwest
                if (boundsY > 0 + diagStep) {
                    boundsY -= diagStep;
                } // North
                if (boundsX > 0 + diagStep) {
                    boundsX -= diagStep;
                } // West
            }
            case 6 -> { // Southeast
                if (boundsX < worldWidth - diagStep) {
                    boundsX += diagStep;
                } // East
                if (boundsY < worldHeight - diagStep) {
                    boundsY += diagStep;
                } // South
            }
            case 7 -> { // Southwest
                if (boundsX > 0 + diagStep) {
                    boundsX -= diagStep;
                } // West
                if (boundsY < worldHeight - diagStep) {
                    boundsY += diagStep;
                } // South
            }
            case 8 -> { // ENE
                if (boundsX < worldWidth - longStep) {
                    boundsX += longStep;
                } // East
                if (boundsY > 0 + shortStep) {
                    boundsY -= shortStep;
                } // North
            }
            case 9 -> { // WNW
                if (boundsX > 0 + longStep) {
                    boundsX -= longStep;
                } // West
                if (boundsY > 0 + shortStep) {
                    boundsY -= shortStep;
                } // North
            }
            case 10 -> { // SSE
                if (boundsX < worldWidth - shortStep) {
                    boundsX += shortStep;
                } // East
                if (boundsY < worldHeight - longStep) {
                    boundsY += longStep;
                } // South
            }
            case 11 -> { // NNW
                if (boundsX > 0 + shortStep) {
                    boundsX -= shortStep;
                } // West
                if (boundsY > 0 + longStep) {
                    boundsY -= longStep;
                } // North
            }
            case 12 -> { // ESE
                if (boundsX < worldWidth - longStep) {
                    boundsX += longStep;
                } // East
                if (boundsY < worldHeight - shortStep) {
                    boundsY += shortStep;
                } // South
            }
            case 13 -> { // WSW
                if (boundsX > 0 + longStep) {
                    boundsX -= longStep;
                } // West
                if (boundsY < worldHeight - shortStep) {
                    boundsY += shortStep;
                } // South
            }
            case 14 -> { // NNE
                if (boundsX < worldWidth - shortStep) {
                    boundsX += shortStep;
                } // East
                if (boundsY > 0 + longStep) {
                    boundsY -= longStep;
                } // North
            }
            case 15 -> { // SSW
                if (boundsX > 0 + shortStep) {
                    boundsX -= shortStep;
                } // West
                if (boundsY < worldHeight - longStep) {
                    boundsY += longStep;
                } // South
            }
        }
    }

}
