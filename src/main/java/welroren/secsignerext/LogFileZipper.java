package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class gzips a daily logfile. Currently, the input and output file use the same path with ".gz" being appended
 * to the filename of the output file.
 */
public class LogFileZipper extends Thread
{
    /**
     * LogFileTarget passes the previous day's file here.
     */
    private File file;



    /**
     * Constructor of the class, which sets the field 'file'.
     *
     * @param file
     *            the log file to be zipped.
     */
    public LogFileZipper( File file ) {
        this.file = file;
    }



    /**
     * Gzips the log file and deletes it afterwards, if zipping succeeded.
     */
    @Override
    public void run() {
        // Runs on its own thread, so a daily rollover does not wait for compression.
        InputStream istream = null;
        OutputStream ostream = null;

        try {
            Logger.logNotice( "Zipping yesterday's log file " + file.getAbsolutePath() );
            istream = new FileInputStream( file );
            // The output path is the input path with ".gz" appended. An existing file at that path
            // is overwritten.
            ostream = new GZIPOutputStream( new FileOutputStream( file.getAbsolutePath() + ".gz" ) );

            StreamCopier.copy( istream, ostream );
        } 
        catch( Exception e ) {
            Logger.logError( "Could not zip yesterday's log file " + file.getAbsolutePath() + ": " + e.getMessage() );
            // On failure the original file is kept. The finally block still closes both streams.
            return;
        } 
        finally {
            if( ( null != istream ) ) {
                try {
                    istream.close();
                } 
                catch( IOException e ) {
                    Logger.logError( "Could not close yesterday's log file " + file.getAbsolutePath()
                            + " after zipping it: " + e.getMessage() );
                }
            }
            if( null != ostream ) {
                try {
                    // Closing the GZIP stream writes the gzip trailer, so the .gz file is complete
                    // only after this.
                    ostream.close();
                } 
                catch( IOException e ) {
                    Logger.logError( "Could not close the zipped yesterday's log file " + file.getAbsolutePath() + ".gz: " + e.getMessage() );                            
                    return;
                }
            }
        }

        Logger.logNotice( "Deleting yesterday's log file " + file.getAbsolutePath() + " since the zipping has finished." );
        file.delete();
    }
}
