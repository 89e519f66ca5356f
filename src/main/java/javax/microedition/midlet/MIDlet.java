package javax.microedition.midlet;

/** Base type of the game's midlet; AppView calls its lifecycle. */
public abstract class MIDlet {
}
