import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen MIDP canvas that hands painting to Game.draw() and turns key, pointer and command
 * events into static fields read elsewhere. All state is static, so every instance shares it.
 */
public final class GameCanvas extends Canvas implements CommandListener{
    
    // Special key codes
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    /**
     * Both alternatives are 0, so a key code of 0 always maps to the left soft key, because
     * keyPressed tests the left key first.
     */
    public static final int KEY_SOFT_LEFT_ALT = 0;
    public static final int KEY_SOFT_RIGHT_ALT = 0;
    
    // Soft key codes and their alternatives.
    public static int _leftSoftKeyAction = KEY_SOFT_LEFT;
    public static int _leftSoftKeyActionAlt = KEY_SOFT_LEFT_ALT;
    public static int _rightSoftKeyAction = KEY_SOFT_RIGHT;
    public static int _rightSoftKeyActionAlt = KEY_SOFT_RIGHT_ALT;
    
    
    // Key handling support.
    public static boolean _keyJustReleased;
    public static final int KEY_NONE      = -1;
    public static int _keyMapped = KEY_NONE;

    // Mapped key values stored in _keyMapped.
    public static final int KEY_NUM4 = 1;
    public static final int KEY_NUM2 = 3;
    public static final int KEY_NUM6 = 2;
    public static final int KEY_NUM8 = 4;
    public static final int KEY_NUM1b = 5;
    public static final int KEY_NUM3 = 6;
    public static final int KEY_NUM9 = 8;
    public static final int KEY_NUM7 = 7;
    public static final int KEY_NUM5 = 9;
    public static final int KEY_STAR2 = 13;
    public static final int KEY_POUND2 = 12;
    public static final int KEY_SOFT_LEFT2 = 10;
    public static final int KEY_SOFT_RIGHT2 = 11;

    // Swap left/right soft keys.
    public static boolean _swapSoftkeys = false;
    
    // Device soft key commands.
    // BACK_CMD reports as the left soft key, OK_CMD as the right one
    // (reversed when _swapSoftkeys is set).
    public static Command BACK_CMD = new Command(" ", Command.OK, 1);
    public static Command OK_CMD   = new Command(" ", Command.SCREEN, 2);

    // Pointer states: idle, tap, drag.
    public static final int KEY_REPEAT_NONE = -1;
    public static final int KEY_REPEAT_INITIAL = 0;
    public static final int KEY_REPEAT_MOTION = 1;
    public static int _pointerState = KEY_REPEAT_NONE;
    public static int _pointerX = -1;
    public static int _pointerY = -1;
    public static long _pointerPressMs;
    public static int _pointerStartX;
    public static int _pointerStartY;
    
    // Current screen width and height.
    public static int _screenWidth;
    public static int _screenHeight;

    // Graphics context to use for current paint() call.
    // Set during paint(), read by BitmapFont for the clip area.
    public static Graphics _gc;
    
    // Constructor for MIDP LCDUI GameCanvas.
    public GameCanvas(){
        super();
        // Full-screen mode gives the game the whole display. Soft keys then arrive as raw key
        // codes or, on some devices, through the two commands.
        this.setFullScreenMode(true);
    }
    
    // Redraw the display immediately, by invoking Canvas.paint() immediately.
    public final void repaintNow(){
        // Call LCDUI's repaint() method.
        this.repaint();
        
        // Force immediate blocking paint operation.
        this.serviceRepaints(); // MIDP method.
    }
    
    // Canvas.paint() redraw overridden method.  
    public final void paint( Graphics graphics ){
        // Grab the Graphics context, so other classes can access it
        _gc = graphics;
        // _gc refers to the context of this paint call only, so BitmapFont.drawString must run
        // inside Game.draw().
        Game.draw();
    }
    
    // Handle Command events.
    public final void commandAction( Command command, Displayable displayable ){
        int commandType = command.getCommandType();
        // Only OK and SCREEN commands are handled. The XOR flips which command counts as left when
        // _swapSoftkeys is set. The result goes back through keyPressed, so it becomes
        // KEY_SOFT_LEFT2 or KEY_SOFT_RIGHT2 like a real key press.
        if( commandType==Command.OK || commandType==Command.SCREEN ){
          
          // Treat command type as 'soft key'.
          // If softkeys are 'swapped', reverse the key event.
          keyPressed( (commandType==Command.OK) ^ _swapSoftkeys ? _leftSoftKeyAction : _rightSoftKeyAction );
        } 
    }
    
    // Handle key input.
    public final void keyPressed(int keyCode){
        // _keyMapped is never cleared here. It keeps the last mapped key until something else
        // resets it.
        _keyJustReleased = false;

        // Check for soft keys/alternatives before mapping 'GameAction's.

        int leftSoft = _leftSoftKeyAction;
        int leftSoftAlt = _leftSoftKeyActionAlt;
        int rightSoft = _rightSoftKeyAction;
        int rightSoftAlt = _rightSoftKeyActionAlt;
        
        // Check if left soft key code matches.
        if( keyCode==leftSoft || keyCode==leftSoftAlt ){
            // Soft keys are tested before the switch, so their codes never reach getGameAction().
            _keyMapped = KEY_SOFT_LEFT2;
            return;
        }
        // Check if right soft key code matches.
        if( keyCode==rightSoft || keyCode==rightSoftAlt ){
            _keyMapped = KEY_SOFT_RIGHT2;
            return;
        }
        
        // Map keys to common 'GameAction's.
        switch( keyCode ){
            // Numeric keypad and special keys.
            
            case Canvas.KEY_POUND:
                _keyMapped = KEY_POUND2;
                break;
            
            case Canvas.KEY_STAR:
                _keyMapped = KEY_STAR2;
                break;

            case Canvas.KEY_NUM1:
                _keyMapped = KEY_NUM1b;
                break;

            case Canvas.KEY_NUM2:
                _keyMapped = KEY_NUM2;
                break;

            case Canvas.KEY_NUM3:
                _keyMapped = KEY_NUM3;
                break;

            case Canvas.KEY_NUM4:
                _keyMapped = KEY_NUM4;
                break;

            case Canvas.KEY_NUM5:
                _keyMapped = KEY_NUM5;
                break;

            case Canvas.KEY_NUM6:
                _keyMapped = KEY_NUM6;
                break;

            case Canvas.KEY_NUM7:
                _keyMapped = KEY_NUM7;
                break;

            case Canvas.KEY_NUM8:
                _keyMapped = KEY_NUM8;
                break;

            case Canvas.KEY_NUM9:
                _keyMapped = KEY_NUM9;
                break;

            default:
                // Unmapped key codes should be looked up with getGameAction().
                int gameAction = KEY_NONE;
                // getGameAction can throw for a code the device does not know. The exception is
                // swallowed and gameAction stays KEY_NONE (-1), which matches no game action.
                try{
                    gameAction = getGameAction( keyCode );
                }
                catch (Exception e){}

                // Standard 'GameAction's.
                
                switch( gameAction ){
                    case UP:
                        // Direction keys and FIRE map to the same values as keypad 2/8/4/6/5, so
                        // callers see keypad and d-pad alike.
                        _keyMapped = KEY_NUM2;
                        break;

                    case DOWN:
                        _keyMapped = KEY_NUM8;
                        break;

                    case LEFT:
                        _keyMapped = KEY_NUM4;
                        break;

                    case RIGHT:
                        _keyMapped = KEY_NUM6;
                        break;

                    case FIRE:
                        _keyMapped = KEY_NUM5;
                        break;

                    default:
                        // Unmapped key: keep the previous mapping.
                        break;
                } // switch(GameAction)
            // default (keyCode)
        } // switch(keyCode)
    } // keyPressed(int)
          
    // GameCanvas.keyReleased() handler.
    public final void keyReleased( int keycode ){
        // Only the flag changes. _keyMapped still holds the released key so it can be read after
        // release.
        _keyJustReleased = true;
    }

    // Canvas.pointerPressed() event handler.
    public final void pointerPressed( int newX, int newY ){
        // State 2 hands pointer input to the block game.
        if( Game.state==2 ){
            // In Game.state 2, raw pointer events go to BlockGame and the tap and drag tracking
            // below is skipped.
            BlockGame.onPress( newX, newY );
            return;
        }
        // A press is recorded only while idle. After a tap or drag, new presses are ignored until
        // _pointerState returns to KEY_REPEAT_NONE.
        if( _pointerState==KEY_REPEAT_NONE ){
            _pointerStartX = newX;
            _pointerStartY = newY;
            _pointerState = KEY_REPEAT_NONE;
            _pointerPressMs = Main.time;
            Game.pointerHandled = false;
        }
    }
    
    // Canvas.pointerReleased() event handler.
    public final void pointerReleased( int newX, int newY ){
        if( Game.state==2 ){
            BlockGame.onRelease( newX, newY );
            return;
        }
        // A release less than 300 units of Main.time after the press is a tap at the press
        // point. For example, a press at 1000 and release at 1250 is a tap.
        if( (Main.time-_pointerPressMs)<300 ){
            // Short press: treat as a tap.
            _pointerX = _pointerStartX;
            _pointerY = _pointerStartY;
            _pointerState = KEY_REPEAT_INITIAL;
            Game.pointerHandled = true;
        }
        else{
            // A long press, including the release that ends a drag, returns to idle.
            _pointerState = KEY_REPEAT_NONE;
        }
    }
    
    // Canvas.pointerDragged() event handler.
    public final void pointerDragged( int newX, int newY ){
        if( Game.state==2 ){
            BlockGame.onDrag( newX, newY );
            return;
        }
        // A drag registers once, after a hold of at least 300 and a vertical move of more than 5
        // pixels. Horizontal movement is ignored. For example, a start at y=100 triggers at y=106
        // but not at y=105. pointerHandled blocks further drag updates until the next press.
        if( !Game.pointerHandled &&
                Math.abs( newY-_pointerStartY )>5 &&
                (Main.time-_pointerPressMs)>=300 ){
            // The start point is moved to the current position, so later moves are measured from
            // here.
            _pointerStartX = newX;
            _pointerX = newX;
            _pointerStartY = newY;
            _pointerY = newY;
            _pointerState = KEY_REPEAT_MOTION;
            Game.pointerHandled = true;
        }
    }
    
    // GameCanvas.sizeChanged() event handler.
    public final void sizeChanged( int newWidth, int newHeight ){
        // Record screen size changes; zero-sized updates are not passed on.
        boolean sizeChanged = (_screenWidth != newWidth || _screenHeight != newHeight);
        _screenWidth = newWidth;
        _screenHeight = newHeight;
        // A size with either side zero is stored but not passed to Game.
        if( _screenWidth!=0 && _screenHeight!=0 ){
            Game._reframe( sizeChanged );
        }
    }

    // Init special soft key handling.
    public final void initCommands(){
        // Commands are delivered to commandAction().
        setCommandListener( this );
        addCommand( BACK_CMD );
        addCommand( OK_CMD );
    }

    /**
     * Alpha is processed. The array must hold at least w*h pixels; on any failure the result is
     * null.
     */
    public static Image createRgbImage( int[] someRgb, int w, int h ){
        Image result = null;
        try
        {
            result =  Image.createRGBImage( someRgb, w, h, true );
        }
        catch( Exception e ){}
        return result;
    }
    
    public static void showScreen( Displayable displayable )
    {
        Display.getDisplay( Main.instance ).setCurrent( displayable );
    }

    public final void hideNotify()
    {
        // hideNotify pauses the game. showNotify only sets a flag, and Game handles the resume.
        Game.pause();
    }

    public final void showNotify()
    {
        Game.resumed = true;
    }
}
