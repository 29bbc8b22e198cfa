/*
 * Draws a tic-tac-toe board on an AWT canvas: a white grid, an X or O image in each marked cell,
 * and two text lines below it. The owning frame supplies the board array, cell positions, images
 * and texts through the setters. paint reads these fields afresh on every repaint.
 */
package net.zenlavo.nettictactoe;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseListener;

class NTTTCanvas extends Canvas {
    private Frame   parent;

    private char    zet[]       = new char[9];
    private Image   imgX;
    private Image   imgO;
    private Point   pos[]       = new Point[9];
    private String  status      = "Disconnected";
    private String  play        = "Local play enabled";

    public void     setParent( Frame f )
    {
        parent = f;

        // The frame must implement MouseListener or this cast throws ClassCastException; clicks on
        // the canvas are then handled by the frame.
        addMouseListener( ( MouseListener ) parent );
    }

    public void     setZet( char z[] )
    {
        // Keeps the caller's array reference, so the caller's later moves show on the next
        // repaint.
        zet = z;
    }

    public void     setImages( Image x, Image o )
    {
        imgX = x;
        imgO = o;
    }

    public void     setPos( Point p[] )
    {
        pos = p;
    }

    public void     setStatus( String s )
    {
        status = s;
    }

    public void     setPlay( String p )
    {
        play = p;
    }

    public Insets   getInsets( )
    {
        return new Insets( 0, 0, 0, 0 );
    }

    public void     paint( Graphics g )
    {
        g.setColor( Color.white );
        g.fillRect( 26, 10, 150, 140 );
        g.setColor( Color.black );
        g.drawRect( 26, 10, 150, 140 );
        // The board spans x 26 to 176 and y 10 to 150; lines at x 76 and 126 give three 50-pixel
        // columns, and lines at y 57 and 103 give rows of about 47 pixels.
        g.drawLine( 76, 10, 76, 150 );
        g.drawLine( 126, 10, 126, 150 );
        g.drawLine( 26, 57, 176, 57 );
        g.drawLine( 26, 103, 176, 103 );
        g.setFont( new Font( "Arial", Font.BOLD, 13 ) );

        // Any char other than 'x' or 'o' leaves the cell blank; zet needs nine entries and pos a
        // point for every marked cell.
        for( int i = 0; i < 9; i ++ ) {
            if( zet[ i ] == 'x' ) {
                g.drawImage( imgX, ( int ) pos[ i ].getX( ), ( int ) pos[ i ].getY( ), this );
            }
            else if( zet[ i ] == 'o' ) {
                g.drawImage( imgO, ( int ) pos[ i ].getX( ), ( int ) pos[ i ].getY( ), this );
            }
        }

        // Baselines 184 and 204 put both text lines below the board's bottom edge at 150.
        g.drawChars( status.toCharArray( ), 0, status.length( ), 12, 184 );
        g.drawChars( play.toCharArray( ), 0, play.length( ), 12, 204 );
    }
}
