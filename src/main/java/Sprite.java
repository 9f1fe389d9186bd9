/**
 * Pooled animated sprites drawn through BitmapFont, each kept in one of four doubly linked lists.
 */
final public class Sprite {
	public static final int TRANS_MIRROR = 0x2000;
	public static final int TRANS_MIRROR_ROT180 = 0x4000;
	public static final int TRANS_ROT90 = 90;
	public static final int TRANS_ROT180 = 180;
	public static final int TRANS_ROT270 = 270;

	/** This sprite's handle: pool slot in the low byte, frame stamp above it. */
	public int handle;
	/** Index into BitmapFont.fonts[] — selects which font renders this sprite. */
	public int frameSetIndex;
	/** Animation row within the font's animation table (glyphBitmaps[row]). */
	public int animIndex;
	/** Total number of animation frames (glyphBitmaps length / 2). Individual frame dwell times are stored separately. */
	public int frameCount;
	/** Current animation frame during playback. */
	public int frameIndex;
	/** Ticks elapsed on the current frame. */
	public int frameTick;
	/** Animation playback mode: 1=loop, 2=hold the last frame, 4 and 16=stop when done. */
	public int animMode;
	/** Whether this sprite slot is active (allocated). */
	public boolean active;
	/** Whether the animation is still playing. */
	public boolean running;
	public boolean finished;
	/** Palette offset passed to the font when drawing. */
	public int level;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	/** Current position in 8.8 fixed-point x (use >>8 for pixels). */
	public int xFixed;
	/** Current position in 8.8 fixed-point y (use >>8 for pixels). */
	public int yFixed;
	/** Incremental vertical movement speed (8.8 fixed-point per tick). Used for positional sprites that scroll. */
	public int vertSpeed;
	/**
	 * -1 means no owner; otherwise this indexes Block.blocks.
	 */
	public int ownerIndex;
	public static int poolIndex = -1;
	public static Sprite pool[];
	public Sprite nextInList;
	public Sprite prevInList;
	public int listIndex;
	public static Sprite listHeads[];

	public final void setPosition(int x, int y) {
		xFixed = x << 8;
		yFixed = y << 8;
	}

	public final void setAnimation(int animIndex, int animMode) {
		this.animIndex = animIndex;
		this.animMode = animMode;
		frameCount = BitmapFont.fonts[frameSetIndex].glyphBitmaps[this.animIndex].length / 2;
		frameIndex = 0;
		frameTick = 0;
		finished = false;
		running = true;
	}

	public final void setBounds(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	public final void setFrameSet(int frameSetIndex, int animIndex, int animMode) {
		this.frameSetIndex = frameSetIndex;
		setAnimation(animIndex, animMode);
	}

	public static Sprite createSprite(int frameSetIndex, int animIndex, int x, int y) {
		int minX = Level.boardLeft;
		int minY = 16;
		int maxX = Level.boardWidth;
		int maxY = 112;
		int link = 1;
		return createSpriteFull(frameSetIndex, animIndex, x, y, minX, minY, maxX, maxY, link);
	}

	public static Sprite createSpriteFull(int frameSetIndex, int animIndex, int x, int y, int minX, int minY, int maxX, int maxY, int link) {
		Sprite sprite = allocate(frameSetIndex, animIndex, 4, x, y, link);
		// The last two bounds are stored as the clip width and height.
		sprite.setBounds(minX, minY, maxX, maxY);
		return sprite;
	}

	public static Sprite createSpriteFromOwner(int frameSetIndex, int animIndex, Block owner) {
		Sprite sprite = allocate(frameSetIndex, animIndex, 1, 0, 0, 1);
		sprite.setBounds(Level.boardLeft, 16, Level.boardWidth, 112);
		sprite.ownerIndex = owner.ownerIndex;
		return sprite;
	}

	public static Sprite getSprite(int handle) {
		int index = handle & 0xFF;
		return pool[index];
	}

	public static boolean isValid(int handle) {
		int index = handle & 0xFF;
		if (index < 0 || index >= pool.length)
			return false;
		Sprite sprite = pool[handle & 0xFF];
		// A stamp mismatch means the slot has been reallocated since this handle was issued.
		if (!sprite.active || sprite.handle != handle)
			return false;
		return true;
	}

	/**
	 * The sprite is unlinked before its slot returns to the pool.
	 */
	public final void release() {
		linkToList(-1);
		MeteosCanvas.lruRemove(poolIndex, handle & 0xFF);
		active = false;
	}

	public static void updateList(int listIndex) {
		Sprite sprite = listHeads[listIndex];
		while (null != sprite) {
			// The next sprite is saved first, because release unlinks this one and clears
			// nextInList.
			Sprite nextSprite = sprite.nextInList;
			boolean canAdvance = true;
			// An owner can pause advancing, but a sprite that is not running is still released.
			if (-1 != sprite.ownerIndex)
				canAdvance = Block.blocks[sprite.ownerIndex].canAdvance(sprite);
			if (sprite.running && canAdvance)
				sprite.advanceFrame();
			if (!sprite.running)
				sprite.release();
			sprite = nextSprite;
		}
	}

	private void advanceFrame() {
		BitmapFont font = BitmapFont.fonts[frameSetIndex];
		byte frames[] = font.glyphBitmaps[animIndex];
		int frameNum = frames[frameIndex * 2] & 255;
		int ticksPerFrame = frames[frameIndex * 2 + 1] & 255;
		int xPosition = xFixed >> 8;
		int yPosition = yFixed >> 8;

		// extra drawing for animation 5 of frame set 2
		if (2 == frameSetIndex && 5 == animIndex)
			MeteosCanvas.drawSprite(xPosition, yPosition, xPosition - level * 10);

		// animation 1 of frame set 4 uses a board clip starting one row lower
		if (4 == frameSetIndex && 1 == animIndex)
			setBounds(Level.boardLeft, 17, Level.boardWidth, 112);

		BitmapFont.setClipRect(clipX, clipY, clipWidth, clipHeight);
		font.paletteOffset = level;
		font.drawFrameLayers(frameNum, xPosition, yPosition);
		// vertSpeed is 8.8 fixed point: 0x80 moves half a pixel per tick.
		if (vertSpeed != 0)
			yFixed = yFixed + vertSpeed;
		frameTick++;
		if (frameTick != ticksPerFrame)
			return;
		frameTick = 0;
		frameIndex++;
		if (frameIndex != frameCount)
			return;
		// animation complete — restart, freeze, or deactivate
		switch (animMode) {
			// Loop mode restarts at frame 0; finished is set after setAnimation has cleared it.
			case 1: // loop: restart animation
				setAnimation(animIndex, animMode);
				finished = true;
				return;
			case 2: // hold the last frame
				break;
			case 4: // stop
				running = false;
				return;
			case 16: // stop on the last frame
				running = false;
				break;
			default:
				return;
		}
		// Modes 2 and 16 hold the last frame by stepping back one. Mode 4 stops, and updateList
		// releases it on the same tick.
		frameIndex = frameIndex - 1;
		finished = true;
	}

	public static void initPool() {
		int cap = 60;
		// 95 slots below level 18, 60 at level 18, and 55 above it.
		if (Level.level < 18)
			cap = 95;
		else if (Level.level > 18)
			cap = 55;
		poolIndex = MeteosCanvas.lruCreate(cap);
		pool = new Sprite[cap];
		for (int i = 0; i < cap; i++)
			pool[i] = new Sprite();
		listHeads = new Sprite[4];
	}

	public static void freePool() {
		if (pool != null)
			for (int i = 0; i < pool.length; i++)
				pool[i] = null;
		pool = null;
		listHeads = null;
		MeteosCanvas.runGc();
	}

	public final void linkToList(int listIndex) {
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

	public static Sprite allocate(int frameSetIndex, int animIndex, int animMode, int xPosition, int yPosition, int listIndex) {
		int handle = MeteosCanvas.lruPop(poolIndex);
		Sprite sprite = pool[handle];
		// The low byte is the pool slot and the bits above it hold a frame stamp. For example,
		// slot 5 at frame 300 gives 0x12C05, so an older handle to the same slot fails isValid.
		sprite.handle = handle | (MeteosCanvas.frameNumber % 65535) << 8;
		sprite.frameSetIndex = frameSetIndex;
		sprite.running = true;
		// frameSetIndex must be set first, because setAnimation reads that font's table.
		sprite.setAnimation(animIndex, animMode);
		sprite.setPosition(xPosition, yPosition);
		sprite.level = 0;
		sprite.prevInList = null;
		sprite.nextInList = null;
		// listIndex is cleared before linking, so pointers left over from the slot's previous use
		// are not unlinked.
		sprite.listIndex = -1;
		sprite.linkToList(listIndex);
		sprite.active = true;
		sprite.vertSpeed = 0;
		sprite.ownerIndex = -1;
		sprite.setBounds(0, 0, 128, 128);
		return sprite;
	}
}
