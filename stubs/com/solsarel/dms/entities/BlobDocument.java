// Stand-in for the platform's document whose content is stored as a database Blob.
package com.solsarel.dms.entities;

public class BlobDocument extends Document {
}
