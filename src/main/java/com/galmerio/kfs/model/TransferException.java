package com.galmerio.kfs.model;

import java.io.IOException;

public class TransferException extends IOException {

}
