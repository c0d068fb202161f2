/*
 * Records a response's status code, result code, attempt count and delay, each starting at 0 until
 * set. The status can be set directly or from its name.
 */
package com.galmerio.kfs.model;

public class ResponseStatus
{
    // Values parsed out of the response
    private int statusCode;
    private int resultCode;
    private int attempts;
    private int delay;

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    /**
     * Lower-cases the name first, so "Not-Found" sets 404; the six known names map to 200, 400,
     * 405, 700, 404 and 500, and null or any other name leaves statusCode as it was.
     */
    public void setStatusFromName(String status)
    {
        if (status != null) 
        {
            status = status.toLowerCase();
            
            if (status.equals("success"))
            {
                setStatusCode(200);
            }
            else if (status.equals("bad-request"))
            {
                setStatusCode(400);
            }
            else if (status.equals("not-allowed"))
            {
                setStatusCode(405);
            }
            else if (status.equals("ignored"))
            {
                setStatusCode(700);
            }
            else if (status.equals("not-found"))
            {
                setStatusCode(404);
            }
            else if (status.equals("internal-error"))
            {
                setStatusCode(500);
            }        
        }
    }

    public void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }
    
    public int getResultCode()
    {
        return resultCode;
    }

    public void setAttempts(int attempts)
    {
        this.attempts = attempts;
    }

    public void setDelay(int delay)
    {
        this.delay = delay;
    }

    public int getDelay()
    {
        return delay;
    }
}
