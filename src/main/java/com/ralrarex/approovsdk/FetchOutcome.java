package com.ralrarex.approovsdk;

/**
 * Holds a fetch status and an optional measurement. In fetchToken, only SUCCESS outcomes carry a
 * non-null measurement.
 */
class FetchOutcome
{

    private Approov.TokenFetchStatus status;
    private byte[] measurement;

    /**
     * Constructs a new FetchOutcome.
     * @param status the fetch operation result (TokenFetchStatus)
     * @param measurement the optional measurement information (hash or raw bytes)
     */
    FetchOutcome(Approov.TokenFetchStatus status, byte[] measurement)
    {
        this.status = status;
        this.measurement = measurement;
    }

    /**
     * The fetch operation result (TokenFetchStatus)
     * @return TokenFetchStatus from instantiation
     */
    Approov.TokenFetchStatus getStatus()
    {
        return status;
    }

    /**
     * The optional measurement information
     * @return byte[] measurement information
     */
    byte[] getMeasurement()
    {
        return measurement;
    }

}
