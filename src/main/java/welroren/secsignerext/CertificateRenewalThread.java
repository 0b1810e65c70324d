/*
 * Runs an endless background loop that builds a new AcmeCertificateRequestor from the shared
 * ServerConfig on each round. It calls requestCertificate only when renewCertificateIfNeeded
 * returns true, then waits 25 hours before the next check. A failure in one round is logged and
 * does not end the loop.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Periodically requests a new certificate via ACME when one is needed.
 */
public class CertificateRenewalThread extends Thread
{
    @NotNull
    private ServerConfig acmeConfig;

    public CertificateRenewalThread( @NotNull ServerConfig acmeConfig )
    {
        super( "ACME certificate renewal" );
        this.acmeConfig = acmeConfig;
    }

    @Override
    public void run()
    {
        while( true )
        {
            try
            {
                AcmeCertificateRequestor requestor = new AcmeCertificateRequestor( acmeConfig );
                if( requestor.renewCertificateIfNeeded() )
                    requestor.requestCertificate( null, null );
            }
            catch( Exception e )
            {
                Logger.logStackTraceWithMessage( e, "SecRouter's ACME certificate request failed" );
            }

            try
            {
                // wait 25 hours between checks
                sleep( 25L * 60 * 60 * 1000 );
            }
            catch( InterruptedException e )
            {
                // An interrupt only cuts the current wait short. It is logged and the next check
                // starts at once, so interrupting does not stop this thread.
                Logger.logWarning( "SecRouter's ACME certificate renewal thread interrupted during sleep: "
                                   + e.getMessage() );
            }
        }
    }
}
