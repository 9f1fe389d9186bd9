/**
 * Pooled animated effects drawn through Font, each kept in one of four doubly linked lists, and
 * the heroes of level kind 2, which are drawn outside the lists by GameCanvas.animateEffects.
 */
final public class Effect {
	public static final int TRANS_MIRROR = 0x2000;
	public static final int TRANS_MIRROR_ROT180 = 0x4000;
	public static final int TRANS_ROT90 = 90;
	public static final int TRANS_ROT180 = 180;
	public static final int TRANS_ROT270 = 270;

	/** This sprite's handle: pool slot in the low byte, frame stamp above it. */
	public int id;
	/** Index into Font.fonts[] — selects which font renders this sprite. */
	public int effectType;
	/** Animation row within the font's animation table (animations[row]). */
	public int state;
	/** Total number of animation frames (animations length / 2). Individual frame dwell times are stored separately. */
	public int frameCount;
	/** Current animation frame during playback. */
	public int frame;
	/** Ticks elapsed on the current frame. */
	public int frameTick;
	/**
	 * Animation playback mode: 1=loop, 2=hold the last frame, 4 and 16=stop when done, 8=loop
	 * without ever reporting finished.
	 */
	public int animMode;
	/** Whether this pool slot is in use (allocated). */
	public boolean used;
	/** Whether the animation is still playing. */
	public boolean active;
	public boolean finished;
	/** Palette offset passed to the font when drawing. */
	public int color;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	/** Current position in 8.8 fixed-point x (use >>8 for pixels). */
	public int xFixed;
	/** Current position in 8.8 fixed-point y (use >>8 for pixels). */
	public int yFixed;
	/** Incremental vertical movement speed (8.8 fixed-point per tick). Used for positional sprites that scroll. */
	public int zOffset;
	/**
	 * -1 means no owner; otherwise this indexes Gem.pool (the gem's slot).
	 */
	public int spriteFrame;
	public static int poolIndex = -1;
	public static Effect pool[];
	public Effect nextInList;
	public Effect prevInList;
	public int listIndex;
	public static Effect listHeads[];

	/** The heroes of level kind 2, outside the lists; spriteCount of them are built by reset(). */
	public static Effect sprites[];
	public static boolean spriteFlags[];
	public static int spriteCount;
	/** Hit overlay on hero 0, played once per hit. */
	public static Effect bonusSprite;
	/** The hero's hit points; the level is won when they reach 0. */
	public static int holdTimer;
	/** Hero 0's pose: the anim it plays (0 idle, 1 walk left, 2 walk right, 3 hurt, 5 defeated, 6 gone). */
	public static int poseIndex;
	/** Frames left of the hurt flash, and frames since it started (the hero blinks on bit 1). */
	public static int flashFrames;
	public static int flashPhase;
	/** Step of the hero's round in heroRoundX; -1 starts the round over. */
	public static int current = -1;
	/** Hero: bank, hit width in pixels, hurt flash frames, hit overlay anim. */
	public static byte heroInfo[];
	/** Hero round: x offsets from the board's left edge, walked in turn. */
	public static short heroRoundX[];
	/** Hero walk speed in pixels per frame, by quarter of the hit points lost. */
	public static byte heroSpeeds[];

	public final void moveTo(int x, int y) {
		xFixed = x << 8;
		yFixed = y << 8;
	}

	public final int getX() {
		return xFixed >> 8;
	}

	public final int getY() {
		return yFixed >> 8;
	}

	public final void setPose(int animIndex, int animMode) {
		this.state = animIndex;
		this.animMode = animMode;
		frameCount = Font.fonts[effectType].animations[this.state].length / 2;
		frame = 0;
		frameTick = 0;
		finished = false;
		active = true;
	}

	public final void setBounds(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	public final void setFrame(int frameSetIndex, int animIndex, int animMode) {
		this.effectType = frameSetIndex;
		setPose(animIndex, animMode);
	}

	public static Effect spawn(int frameSetIndex, int animIndex, int x, int y) {
		return spawnRect(frameSetIndex, animIndex, x, y, GameState.boardLeft, 48, GameState.boardWidth, 112, 1);
	}

	public static Effect spawnRect(int frameSetIndex, int animIndex, int x, int y, int left, int top, int width, int height, int list) {
		Effect sprite = create(frameSetIndex, animIndex, 4, x, y, list);
		// The last two bounds are stored as the clip width and height.
		sprite.setBounds(left, top, width, height);
		return sprite;
	}

	public static Effect addEffect(int frameSetIndex, int animIndex, Gem owner) {
		Effect sprite = create(frameSetIndex, animIndex, 1, 0, 0, 1);
		sprite.setBounds(GameState.boardLeft, 48, GameState.boardWidth, 112);
		sprite.spriteFrame = owner.slot;
		return sprite;
	}

	public static Effect get(int handle) {
		int index = handle & 0xFF;
		return pool[index];
	}

	public static boolean exists(int handle) {
		int index = handle & 0xFF;
		if (index < 0 || index >= pool.length)
			return false;
		Effect sprite = pool[handle & 0xFF];
		// A stamp mismatch means the slot has been reallocated since this handle was issued.
		if (!sprite.used || sprite.id != handle)
			return false;
		return true;
	}

	/**
	 * Releases the effect a handle still names. Widgets call it while their screens unload,
	 * which can come after clearAll has dropped the pool.
	 */
	public static void remove(int handle) {
		if (pool != null && exists(handle))
			get(handle).release();
	}

	/**
	 * The sprite is unlinked before its slot returns to the pool.
	 */
	public final void release() {
		setLayer(-1);
		GameCanvas.removeFromHeap(poolIndex, id & 0xFF);
		used = false;
	}

	public static void tick(int listIndex) {
		Effect sprite = listHeads[listIndex];
		while (null != sprite) {
			// The next sprite is saved first, because release unlinks this one and clears
			// nextInList.
			Effect nextSprite = sprite.nextInList;
			boolean canAdvance = true;
			// An owner can pause advancing, but a sprite that is not running is still released.
			if (-1 != sprite.spriteFrame)
				canAdvance = Gem.pool[sprite.spriteFrame].update(sprite);
			if (sprite.active && canAdvance)
				sprite.refresh();
			if (!sprite.active)
				sprite.release();
			sprite = nextSprite;
		}
	}

	/** Draws the current frame, then steps the animation. */
	public final void refresh() {
		Font font = Font.fonts[effectType];
		byte frames[] = font.animations[state];
		int frameNum = frames[frame * 2] & 255;
		int ticksPerFrame = frames[frame * 2 + 1] & 255;
		int xPosition = xFixed >> 8;
		int yPosition = yFixed >> 8;

		// extra drawing for animation 0 of frame set 2: its gem's 10x10 strip cell
		if (2 == effectType && 0 == state)
			GameCanvas.drawGemCell(xPosition, yPosition, xPosition - color * 10);

		// animation 1 of frame set 7 uses a board clip starting one row lower
		if (7 == effectType && 1 == state)
			setBounds(GameState.boardLeft, 49, GameState.boardWidth, 112);

		Font.fillArea(clipX, clipY, clipWidth, clipHeight);
		font.dirty = color;
		font.drawSprite(frameNum, xPosition, yPosition);
		// zOffset is 8.8 fixed point: 0x80 moves half a pixel per tick.
		if (zOffset != 0)
			yFixed = yFixed + zOffset;
		frameTick++;
		if (frameTick != ticksPerFrame)
			return;
		frameTick = 0;
		frame++;
		if (frame != frameCount)
			return;
		// animation complete — restart, freeze, or deactivate
		switch (animMode) {
			// Loop mode restarts at frame 0; finished is set after setPose has cleared it.
			case 1: // loop: restart animation
				setPose(state, animMode);
				finished = true;
				return;
			case 2: // hold the last frame
				break;
			case 4: // stop
				active = false;
				return;
			case 8: // loop for good: restart, never reporting finished
				setPose(state, animMode);
				return;
			case 16: // stop on the last frame
				active = false;
				break;
			default:
				return;
		}
		// Modes 2 and 16 hold the last frame by stepping back one. Mode 4 stops, and tick
		// releases it on the same tick.
		frame = frame - 1;
		finished = true;
	}

	public static void init() {
		int cap = 60;
		// 95 slots below level 18, 60 at level 18, and 55 above it.
		if (GameState.levelIndex < 18)
			cap = 95;
		else if (GameState.levelIndex > 18)
			cap = 55;
		poolIndex = GameCanvas.allocHeap(cap);
		pool = new Effect[cap];
		for (int i = 0; i < cap; i++)
			pool[i] = new Effect();
		listHeads = new Effect[4];
	}

	public static void releaseAll() {
		if (pool != null)
			for (int i = 0; i < pool.length; i++)
				pool[i] = null;
	}

	public static void clearAll() {
		pool = null;
		listHeads = null;
		GameCanvas.collectGarbage();
	}

	public final void setLayer(int listIndex) {
		// A listIndex of -1 means the sprite is in no list. Otherwise it is unlinked before being
		// pushed at the new head.
		if (-1 != this.listIndex) {
			if (null != nextInList)
				nextInList.prevInList = prevInList;
			if (null == prevInList)
				listHeads[this.listIndex] = nextInList;
			else
				prevInList.nextInList = nextInList;
			nextInList = null;
			prevInList = null;
		}
		if (-1 != listIndex) {
			nextInList = listHeads[listIndex];
			if (null != nextInList)
				nextInList.prevInList = this;
			listHeads[listIndex] = this;
		}
		this.listIndex = listIndex;
	}

	public static Effect create(int frameSetIndex, int animIndex, int animMode, int xPosition, int yPosition, int listIndex) {
		int handle = GameCanvas.popHeap(poolIndex);
		Effect sprite = pool[handle];
		// The low byte is the pool slot and the bits above it hold a frame stamp. For example,
		// slot 5 at frame 300 gives 0x12C05, so an older handle to the same slot fails exists.
		sprite.id = handle | (GameCanvas.frameTick % 65535) << 8;
		sprite.effectType = frameSetIndex;
		sprite.active = true;
		// effectType must be set first, because setPose reads that font's table.
		sprite.setPose(animIndex, animMode);
		sprite.moveTo(xPosition, yPosition);
		sprite.color = 0;
		sprite.prevInList = null;
		sprite.nextInList = null;
		// listIndex is cleared before linking, so pointers left over from the slot's previous use
		// are not unlinked.
		sprite.listIndex = -1;
		sprite.setLayer(listIndex);
		sprite.used = true;
		sprite.zOffset = 0;
		sprite.spriteFrame = -1;
		sprite.setBounds(0, 0, 128, 160);
		return sprite;
	}

	/**
	 * Builds spriteCount heroes at the middle of the board's top row, idle and shown, and the hit
	 * overlay. GameState sets holdTimer after this.
	 */
	public static void reset() {
		sprites = new Effect[spriteCount];
		spriteFlags = new boolean[spriteCount];
		for (int i = 0; i < spriteCount; i++) {
			Effect hero = sprites[i] = new Effect();
			hero.setFrame(heroInfo[0], 0, 1);
			hero.moveTo(64 - heroInfo[1] / 2, 53);
			hero.setBounds(GameState.boardLeft, 48, GameState.boardWidth, 112);
			spriteFlags[i] = true;
		}
		bonusSprite = new Effect();
		bonusSprite.setBounds(GameState.boardLeft, 48, GameState.boardWidth, 112);
		poseIndex = 0;
		flashFrames = 0;
		flashPhase = 0;
	}

	/**
	 * Hero 0 each frame of play: beaten it shows pose 5; hurt it stands and blinks; otherwise it
	 * walks to the next x of its round (faster the more hit points it has lost) and idles there
	 * for one pass of pose 0.
	 */
	public static void tickRound() {
		Effect hero = sprites[0];
		int x = hero.getX();
		int pose = 3;
		if (holdTimer <= 0) {
			pose = 5;
		} else if (flashFrames == 0) {
			if (current < 0)
				current = 0;
			int target = GameState.boardLeft + Math.min(heroRoundX[current], GameState.boardWidth - heroInfo[1]);
			int step = heroSpeeds[(GameState.goalScore - holdTimer) * 4 / GameState.goalScore];
			if (x != target) {
				pose = x < target ? 2 : 1;
				hero.moveTo(x + Math.max(-step, Math.min(step, target - x)), hero.getY());
			} else {
				pose = 0;
				if (poseIndex == 0 && hero.finished)
					current = (current + 1) % heroRoundX.length;
			}
		}
		if (flashFrames > 0) {
			flashFrames--;
			flashPhase++;
		}
		spriteFlags[0] = flashFrames == 0 || (flashPhase & 2) == 0;
		if (pose != poseIndex) {
			poseIndex = pose;
			hero.setPose(pose, 1);
		}
	}

	/** Whether hero index covers the given board column. */
	public static boolean isHit(int column, int index) {
		int left = sprites[index].getX() - GameState.boardLeft;
		return column * 10 + 10 > left && column * 10 < left + heroInfo[1];
	}

	/** The hero takes damage: hit points drop, the hurt flash starts and the hit overlay plays. */
	public static void setTimer(int damage) {
		holdTimer -= damage;
		flashFrames = heroInfo[2];
		flashPhase = 0;
		bonusSprite.setFrame(heroInfo[0], heroInfo[3], 4);
	}
}
