/*
 * Provides an abstract MIDP canvas that draws into an off-screen image, copies that image to the
 * display in paint, and turns key presses into a bit mask of held directions and buttons. The
 * constructor sizes the shared static screen buffer and a 48-pixel-tall tile strip. It then shifts
 * the buffer's drawing origin by the offsets, so sprites drawn through graphics land relative to
 * that point. Key events flow through handleKey, which sets or clears bits in keyState and feeds
 * the star, zero and pound keys into a cheat-code matcher. Game code reads the mask with
 * pollKeyState, and subclasses supply commandAction and may override onKeyStateChanged.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements CommandListener {

    // 치트코드(CHEATCODE) ON/OFF
    public boolean cheatCode = false;
    // 치트코드(CHEATCODE) 조합 순서
    public String cheatCodeKeys = "*#0000#";
    // 치트코드 입력 위치
    public int codeIndex = 0;

    // 눌린 키 비트 마스크
    public int keyState;

    /**
     * Static, so every instance shares one screen image; createBuffer replaces it and paint copies
     * it to the display.
     */
    public static Image buffer = null;
    public static Image tileBuffer = null;
    /**
     * Its origin is moved by offsetX and offsetY in the constructor, so drawSprite coordinates are
     * measured from that point.
     */
    public Graphics graphics;
    public Graphics tileGraphics;

    public static int offsetX;
    public static int offsetY;
    public static int screenHeight;
    public static int screenWidth;

    public static int refWidth = 146;
    public static int refHeight = 153;

    public Image[] images = null;

    public boolean needsRepaint;

    public GameCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();

        createBuffer(screenWidth, screenHeight);

        graphics = getBufferGraphics();

        offsetX = 15;
        offsetY = 15;

        // The fill runs before translate so the whole buffer is cleared, not only the area right
        // of and below the offset.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.translate(offsetX, offsetY);

        // Created once and shared by all instances: a strip 24 pixels wider than the screen and 48
        // pixels tall.
        if (tileBuffer == null) {
            tileBuffer = Image.createImage(screenWidth + 24, 48);
        }
        tileGraphics = tileBuffer.getGraphics();

        needsRepaint = false;
    }

    private Graphics getBufferGraphics() {
        if (buffer == null) {
            createBuffer(getWidth(), getHeight());
        }
        return buffer.getGraphics();
    }

    // 0x40, 0x80 비트는 한 번 읽으면 해제된다
    public final int pollKeyState() {
        // The snapshot is taken before clearing, so the caller still sees the 0x40 and 0x80 bits
        // on the poll that consumes them; each cleared bit is reported to onKeyStateChanged with
        // id 1 and its mask.
        int i = keyState;

        if ((keyState & 0x40) != 0) {
            keyState &= ~0x40;
            onKeyStateChanged(1, 64);
        }
        if ((keyState & 0x80) != 0) {
            keyState &= ~0x80;
            onKeyStateChanged(1, 128);
        }
        return i;
    }

    public final void clearKeyState() {
        keyState = 0;
    }

    // 하위 클래스에서 재정의
    public void onKeyStateChanged(int id, int mask) {
    }

    public void paint(Graphics g) {
        // When no buffer exists yet, one is made but nothing is drawn this frame.
        if (buffer == null) {
            createBuffer(getWidth(), getHeight());
        } else {
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    private void handleKey(int key, boolean pressed) {
        int state = 0;
        int gameAction = 0;
        boolean isCode = false;
        // getGameAction may throw for a key code it does not know; gameAction then stays 0 and
        // matches no direction.
        try {
	        gameAction = getGameAction(key);
        }
        catch (Exception e) {
        }
        switch (gameAction) {
            case Canvas.UP:
                state |= 1;
                break;
            case Canvas.LEFT:
                state |= 4;
                break;
            case Canvas.RIGHT:
                state |= 8;
                break;
            case Canvas.DOWN:
                state |= 2;
                break;
            case Canvas.FIRE:
                state |= 16;
                break;
            default:
                break;
        }

        // Bits used are 1 up, 2 down, 4 left, 8 right, 16 fire, 0x20 for key 0, 0x100 for star and
        // 0x200 for pound; keys 1, 3, 7 and 9 set two direction bits at once.
        switch (key) {
            case Canvas.KEY_STAR:
                state |= 0x100;
                handleCodeChar('*', pressed);
                isCode = true;
                break;
            case Canvas.KEY_NUM0:
                state |= 0x20;
                handleCodeChar('0', pressed);
                isCode = true;
                break;
            case Canvas.KEY_POUND:
                state |= 0x200;
                handleCodeChar('#', pressed);
                isCode = true;
                break;
            case Canvas.KEY_NUM1:
                state |= 4 | 1;
                break;
            case Canvas.KEY_NUM2:
                state |= 1;
                break;
            case Canvas.KEY_NUM3:
                state |= 8 | 1;
                break;
            case Canvas.KEY_NUM4:
                state |= 4;
                break;
            case Canvas.KEY_NUM5:
                state |= 16;
                break;
            case Canvas.KEY_NUM6:
                state |= 8;
                break;
            case Canvas.KEY_NUM7:
                state |= 4 | 2;
                break;
            case Canvas.KEY_NUM8:
                state |= 2;
                break;
            case Canvas.KEY_NUM9:
                state |= 8 | 2;
                break;
        }

        // A release clears exactly the bits this key maps to, so releasing key 1 clears both 4 and
        // 1.
        if (pressed) {
            keyState |= state;
        } else {
            keyState &= ~state;
        }
        // Any other key, whether pressed or released, restarts the cheat-code match.
        if (!isCode) {
            codeIndex = 0;
        }
    }
    
    public void handleCodeChar(char key, boolean pressed) {
    	if (pressed) {
	        // The code compares first, then advances. For "*#0000#", the seventh match makes
	        // codeIndex 7, equal to the length, which toggles cheatCode and restarts the match. A
	        // wrong character restarts from 0, and releases are ignored.
	        if (cheatCodeKeys.charAt(codeIndex++) == key) {
	        	if (codeIndex == cheatCodeKeys.length()) {
	        		cheatCode = !cheatCode;
	        		codeIndex = 0;
	        	}
	        } else {
	    		codeIndex = 0;
	        }
    	}
    }
    
    abstract public void commandAction(Command c, Displayable s);

    public void createBuffer(int w, int h) {
        buffer = Image.createImage(w, h);
    }

    public void drawSprite(int imageIndex, int x, int y) {
        graphics.drawImage(images[imageIndex], x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void drawSpriteDirect(int imageIndex, int x, int y) {
        drawSprite(imageIndex, x, y);
    }

    public void drawSpriteToBuffer(int imageIndex, int x, int y) {
        if (tileBuffer == null) {
            tileBuffer = Image.createImage(screenWidth + 24, 48);
        }
        // tileGraphics is not translated, so x and y are measured from the tile strip's top-left
        // corner.
        tileGraphics.drawImage(images[imageIndex], x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void drawScrollTiles(int scrollX, int scrollY, int width, int height, int x, int y) {
        if (tileBuffer == null) {
            tileBuffer = Image.createImage(screenWidth + 24, 48);
        }
        // Draws height / 48 + 1 copies spaced 48 pixels apart; a height of 100 gives 3 copies at
        // 0, 48 and 96 below y - scrollY.
        for (int i = 0; i < height / 48 + 1; i++) {
            graphics.drawImage(tileBuffer, x - scrollX, y - scrollY + i * 48, Graphics.LEFT | Graphics.TOP);
        }
    }
}
