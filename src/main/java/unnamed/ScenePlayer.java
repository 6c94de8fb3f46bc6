/*
 * Plays a scripted cutscene read from a resource stream. load reads a header giving the actor
 * count and one kind byte per actor. Each advance call then consumes every record whose tick has
 * come and updates the shared actor arrays, scroll offsets and banner flags. drawSprites and
 * drawMessage render that state using the GameScreen's images and 1/16 scale factors. writeState
 * and readState save and restore the same fields in a fixed order, so load must run before
 * advance, drawing or readState.
 */
package unnamed;

import com.nokia.mid.appl.miki.GameMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScenePlayer {
    /**
     * Record opcodes: each record is an opcode byte, its operands, then a signed delay byte.
     */
    private final static int ACTOR_ADD = 0x00;
    private final static int ACTOR_REMOVE = 0x01;
    private final static int SCROLL = 0x02;
    private final static int ACTOR_MOVE = 0x03;
    private final static int PLAY_SOUND = 0x04;
    private final static int SHOW_BANNER_PRE = 0x05;
    private final static int SHOW_BANNER_POST = 0x06;
    private final static int REMOVE_BANNER_POST = 0x07;

    /**
     * Indexes into flags, which hold which banner is showing.
     */
    private final static int FLAG_KEY = 0;
	private final static int FLAG_UFO = 1;
	private final static int FLAG_ROAR = 2;

    private GameMIDlet midlet;
    /**
     * Counts advance calls (ticks), not milliseconds: advance adds one per call and ignores
     * deltaMs.
     */
    private int time;
    /**
     * Tick at which the next record is due; -1 marks the end of the script.
     */
    private int nextEventTime;
    /**
     * Parallel arrays indexed by actor slot, all sized by the header's count byte.
     */
    boolean[] visible;
    byte[] kinds;
    byte[] frames;
    short[] xs, ys;

    private DataInputStream script;

    private boolean[] flags;

    private Image symbols;
    private int symbolWidth;
    private int symbolHeight;

    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * offsetX and offsetY are the scroll position in scaled pixels; width and height bound the
     * banner in drawBanner.
     */
    int offsetX, offsetY, width, height, reserved;

    private GameScreen scene;

    public ScenePlayer(GameMIDlet midlet, GameScreen scene) throws Exception {
        this.midlet = midlet;
        this.scene = scene;

        // Load and initialize symbols
        symbols = Image.createImage("/symbols.png");
        // The symbols image is a strip of four equal cells, one for each of kinds 7 to 10.
        symbolWidth = symbols.getWidth() / 4;
        symbolHeight = symbols.getHeight();
    }

    public void reset() {
        lastText = null;

        visible = null;
        kinds = null;
        frames = null;
        xs = null;
        ys = null;

        flags = null;

        // A failing close is ignored so reset always finishes clearing state.
        try { if (script != null) script.close(); } catch (Exception e) {}
        script = null;
    }

    public void load(String scriptName) {
        try{
            flags = new boolean[3];

            // Read header
            script = new DataInputStream(getClass().getResourceAsStream("/" + scriptName));

            // The count is a signed byte, so it can be at most 127; a negative count throws while
            // allocating and lands in the rollback below.
            byte size = script.readByte();
            visible = new boolean[size];
            kinds = new byte[size];
            frames = new byte[size];
            xs = new short[size];
            ys = new short[size];

            for (int i = 0; i < size; i++)
                kinds[i] = script.readByte();

            nextEventTime = script.readByte();
        }catch (Exception e) {
            // Roll back
            try { if (script != null) script.close(); } catch (Exception closeFailure) {}
            script = null;

            e.printStackTrace();
        }
        // Runs even after a failed load; it zeroes nextEventTime, so the first record is read on
        // the first advance call.
        restart();
    }

    public void restart() {
        lastText = null;
        time = 0;
        nextEventTime = 0;
    }

    public boolean isFinished() {
        return nextEventTime == -1;
    }

    /**
     * Records chain through their delay bytes. Example: nextEventTime is 0 and the first call
     * makes time 1. Record A has delay 0, so time and nextEventTime stay 0 and record B runs in
     * the same call. B has delay 3, so nextEventTime becomes 3. The next two calls only raise time
     * to 1 and 2, and the third call runs the record due at tick 3.
     */
    public void advance(int deltaMs, int elapsedTotal) {
        time++;

        try {
            while (nextEventTime != -1 && time >= nextEventTime) {
                // An unknown opcode reads no operands and goes straight on to the delay byte.
                switch (script.readByte()) {
                case ACTOR_ADD:
                    byte index = script.readByte();
                    short x = script.readShort();
                    short y = script.readShort();

                    xs[index] = x;
                    ys[index] = y;
                    visible[index] = true;
                    break;

                case ACTOR_REMOVE:
                    index = script.readByte();
                    visible[index] = false;
                    break;

                case SCROLL:
                    // Fixed-point scaling: multiplication binds before the shift, so a value of
                    // 100 with scaleX 24 gives 100*24>>4 = 150.
                    offsetX = script.readShort() * scene.scaleX >> 4;
                    offsetY = script.readShort() * scene.scaleY >> 4;
                    break;

                case ACTOR_MOVE:
                    index = script.readByte();
                    byte dx = script.readByte();
                    byte dy = script.readByte();
                    byte frame = script.readByte();

                    // The deltas are signed bytes, so one record moves an actor by -128 to 127
                    // units.
                    xs[index] += dx;
                    ys[index] += dy;
                    frames[index] = frame;
                    break;

                case PLAY_SOUND:
                    byte soundId = script.readByte();

                    SoundPlayer.playById(soundId);
                    break;

                case SHOW_BANNER_PRE:
                    // The operand is read only to keep the stream aligned; it has no effect.
                    byte messageID = script.readByte();

                    break;

                case SHOW_BANNER_POST:
                    byte flag;

                    // 0x08 selects the UFO banner and 0x09 the roar banner; every other value,
                    // 0x10 included, selects the key banner.
                    switch (script.readByte()) {
                    case 0x08:
                        flag = FLAG_UFO;
                        break;
    
                    case 0x09:
                        flag = FLAG_ROAR;
                        break;
    
                    case 0x10:
                        flag = FLAG_KEY;
                        break;
                    
                    default:
                        flag = FLAG_KEY;
                        break;
                    }

                    flags[flag] = true;
                    break;

                case REMOVE_BANNER_POST:
                    // Uses the same mapping as SHOW_BANNER_POST, so a value clears the flag that
                    // value set.
                    switch (script.readByte()) {
                    case 0x08:
                        flag = FLAG_UFO;
                        break;
    
                    case 0x09:
                        flag = FLAG_ROAR;
                        break;
    
                    case 0x10:
                        flag = FLAG_KEY;
                        break;

                    default:
                        flag = FLAG_KEY;
                        break;
                    }

                    flags[flag] = false;
                    break;
                }

                // Snaps time to the due tick so that a delay counts from when the event was
                // scheduled.
                time = nextEventTime;
                byte delay = script.readByte();

                // A negative delay ends playback: the loop stops and isFinished returns true.
                if (delay >= 0)
                    nextEventTime += delay;
                else
                    nextEventTime = -1;
            }
        } catch (Exception e) {
            // End of stream or a bad actor index stops processing for this call only.
            e.printStackTrace();
        }
    }

    public void drawSprites(Graphics g) {
        for (int i = 0; i < kinds.length; ++i) {
            if (!visible[i])
                continue;

            // Script coordinates are scaled like the scroll offset, then shifted by it into screen
            // space.
            int x = (xs[i] * scene.scaleX >> 4) -  offsetX;
            int y = (ys[i] * scene.scaleY >> 4) -  offsetY;

            switch (kinds[i]) {
            // Player, first frame set
            case 0:
                // Clips to one cell and shifts the strip left by frame times cell width so only
                // that frame shows; bottom-left anchoring makes y the sprite's foot line.
                g.setClip(x, y - scene.playerHeight, scene.playerWidth, scene.playerHeight);
                g.drawImage(scene.playerImage, x - frames[i] * scene.playerWidth, y, Graphics.BOTTOM | Graphics.LEFT);
                break;
    
            // Player, second frame set
            case 1:
                g.setClip(x, y - scene.playerHeight, scene.playerWidth, scene.playerHeight);
                // The second frame set begins at cell 4 of the same strip.
                g.drawImage(scene.playerImage, x - (4 + frames[i]) * scene.playerWidth, y, Graphics.BOTTOM | Graphics.LEFT);
                break;
    
            // Lord
            case 2: {
                // Front frames are 40-pixel cells at the start of the image.
                int boss_width = 40;
                int boss_height = scene.lordImage.getHeight();
    
                g.setClip(x, y - boss_height, boss_width, boss_height);
                int dx = x - boss_width * frames[i];
                g.drawImage(scene.lordImage, dx, y, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
    
            // Lord, back frames
            case 3: {
                int boss_width = 40;
                int deltax = 31;
                int boss_height = scene.lordImage.getHeight();
    
                g.setClip(x, y - boss_height, deltax, boss_height);
                // Back frames are 31 wide and begin after two 40-wide cells, so frame 1 starts at
                // 80 + 31 = 111.
                int dx = x - (boss_width * 2 + deltax * frames[i]);
                g.drawImage(scene.lordImage, dx, y, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
    
            // In-game items
            case 4: {
                int cropWidth = scene.itemCellWidth;
                int cropHeight = scene.itemCellHeight;
    
                g.setClip(x, y - cropHeight, cropWidth, cropHeight);
                // Frame n draws item cell n + 1; cell 0 is drawn by kind 5.
                int dx = x + -cropWidth * (1 + frames[i]);
                g.drawImage(scene.itemsImage, dx, y, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
    
            // In-game items
            case 5: {
                // Kind 5 is drawn only while its frame is 0, and then always as cell 0.
                if (frames[i] != 0)
                    break;
    
                int cropWidth = scene.itemCellWidth;
                int cropHeight = scene.itemCellHeight;
    
                g.setClip(x, y - cropHeight, cropWidth, cropHeight);
                g.drawImage(scene.itemsImage, x, y, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
    
            // Damage sprite, two frames
            case 6: {
                // The damage image holds two equal-width frames side by side.
                int cw = scene.damageImage.getWidth() / 2;
                int ch = scene.damageImage.getHeight();
                g.setClip(x, y - ch, cw, ch);
                int dx = x - cw * frames[i];
               g.drawImage(scene.damageImage, dx, y, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
    
            // Symbols
            case 7:
            case 8:
            case 9:
            case 10:
                g.setClip(x, y - symbolHeight, symbolWidth, symbolHeight);
                // Kind 7 selects symbol cell 0 and kind 10 selects cell 3.
                g.drawImage(symbols, x - symbolWidth * (kinds[i] - 7), y, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
        }
    }

    public void drawMessage(Graphics g) {
        // At most one banner shows, in the priority key, UFO, roar.
        if (flags[FLAG_KEY])
            drawBanner(g, Localizer.localize(14));
        else if (flags[FLAG_UFO])
            drawBanner(g, Localizer.localize(15));
        else if (flags[FLAG_ROAR])
            drawBanner(g, Localizer.localize(16));
    }

    private String lastText = null;
    private int textTicks;

    public void drawBanner(Graphics g, String text) {
        // Compares references, so the scroll restarts only when a different String object is
        // passed.
        if (lastText != text) {
            lastText = text;
            textTicks = 0;
        }

        // The counter rises by two per call, so the first drawn frame has textTicks 2.
        ++textTicks;
        ++textTicks;

        g.setClip(0, 0, width, height + 1);
        g.setFont(font);

        int x = width / 2;
        int w = font.stringWidth(text) + 2;
        int h = font.getHeight() + 4;

        // Text wider than the screen scrolls. Example: width 100 and w 140 give an overflow of 40.
        // Below tick 7, x = 50 + 20 = 70, showing the start. Then x drops one pixel per tick and
        // reaches 50 at tick 27. From tick 47 on it rests at 30, showing the end.
        if (w > width) {
            if (textTicks < 7)
                x += (w - width) / 2;
            else if (textTicks < 7 + w - width)
                x += (w - width) / 2 - textTicks + 7;
            else
                x -= (w - width) / 2;
        }

        // Places the baseline 8% above the bottom; for a height of 200, y is 184.
        int y = height - 8 * height / 100;
        
        // If that margin is under 2 pixels, or the box is 19% or more of the height, the baseline
        // is pinned 2 pixels above the bottom.
        if (height - y < 2 || 100 * h / height >= 19)
            y = height - 2;

        // Keeps the font height plus 2 pixels below the baseline inside the screen.
        if (y + font.getHeight() + 2 > height)
            y = height - font.getHeight() - 2;

        g.setColor(0x63, 0x30, 0x00);
        // The box extends h pixels upward from 2 pixels below the baseline.
        g.fillRect(x - w / 2 - 1, y - h + 2, w, h);

        g.setColor(0xfe, 0xfe, 0xfe);
        g.drawRect(x - w / 2 - 1, y - h + 2, w, h);
        g.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Reads fields in the exact order writeState writes them; the arrays must already be sized by
     * loading the same script.
     */
    public void readState(DataInputStream in) {
        try {
            // State is only present when a script was loaded

            if (in.readBoolean()) {
                time = in.readInt();
                nextEventTime = in.readInt();

                for (int i = 0; i < visible.length; ++i)
                    visible[i] = in.readBoolean();

                for (int i = 0; i < kinds.length; ++i)
                    kinds[i] = in.readByte();

                for (int i = 0; i < frames.length; ++i)
                    frames[i] = in.readByte();

                for (int i = 0; i < xs.length; ++i)
                    xs[i] = in.readShort();

                for (int i = 0; i < ys.length; ++i)
                    ys[i] = in.readShort();

                for (int i = 0; i < flags.length; ++i)
                    flags[i] = in.readBoolean();

                offsetX = in.readInt();
                offsetY = in.readInt();
                // Clearing lastText makes the next drawBanner treat its text as new.
                lastText = null;
                textTicks = in.readInt();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout: presence flag, time, nextEventTime, visible, kinds, frames, xs, ys, flags, offsetX,
     * offsetY, textTicks.
     */
    public void writeState(DataOutputStream out) {
        try {
            // State is only written when a script is loaded
            if (script == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
    
                out.writeInt(time);
                out.writeInt(nextEventTime);

                for (int i = 0; i < visible.length; ++i)
                    out.writeBoolean(visible[i]);

                for (int i = 0; i < kinds.length; ++i)
                    out.writeByte(kinds[i]);

                for (int i = 0; i < frames.length; ++i)
                    out.writeByte(frames[i]);

                for (int i = 0; i < xs.length; ++i)
                    out.writeShort(xs[i]);

                for (int i = 0; i < ys.length; ++i)
                    out.writeShort(ys[i]);

                for (int i = 0; i < flags.length; ++i)
                    out.writeBoolean(flags[i]);

                out.writeInt(offsetX);
                out.writeInt(offsetY);
                // textTicks is written last, matching the read order.
                out.writeInt(textTicks);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
