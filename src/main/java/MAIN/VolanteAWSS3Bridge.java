/*
 * Lists and downloads objects in an S3 bucket using an access key and secret passed as plain
 * strings. ListAws and GetAWSObject2 each build a new client for the named region on every call,
 * so no client or other state is shared between calls. ListAws pages through the keys under a
 * prefix via listBucketObjects, while GetAWSObject2 reads one object fully into memory and can
 * delete it afterwards. main lists a control folder, reads and deletes one file in it, then lists
 * the folder again.
 */
package MAIN;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.inject.internal.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

public class VolanteAWSS3Bridge {


    /**
     * Expects args in the order access key, secret key, bucket name, region name.
     */
    public static void main(String[] args) {
    	
		System.out.println(ListAws(args[0] , args[1] , args[2] , args[3] , "PSE/Control/"));
		System.out.println(new String(GetAWSObject2(args[0] , args[1] , args[2] , args[3] , "PSE/Control/Control0119072022.txt" , true)));
		System.out.println(ListAws(args[0] , args[1] , args[2] , args[3] , "PSE/Control/"));
		
    }

    public static String listBucketObjects(AmazonS3 s3 , String bucketName , String prefix) {

        // Built as "key,sizeKb;" per object, so objects of 2048 and 500 bytes give
        // "a.txt,2;b.txt,0;".
        String list = "";
        ListObjectsV2Request listObjectsV2Request = new ListObjectsV2Request();
        listObjectsV2Request.setPrefix(prefix);
        listObjectsV2Request.setBucketName(bucketName);
        try {

            ListObjectsV2Result result;
            do {
            result = s3.listObjectsV2(listObjectsV2Request);
            // Carrying the token into the same request makes the next iteration fetch the
            // following page; without it the first page would repeat while isTruncated stays true.
            listObjectsV2Request.setContinuationToken(result.getNextContinuationToken());

            List<S3ObjectSummary> objects = result.getObjectSummaries();
                for (S3ObjectSummary objectSummary : objects) {

                    list = list + objectSummary.getKey() + "," + calKb(objectSummary.getSize()) + ";";
                }
            } while (result.isTruncated());

            return list;

        } catch (AmazonS3Exception e) {

            System.err.println(e.getErrorMessage());
            // Ends the whole JVM with status 1 on any S3 listing error, so callers never get the
            // return value below.
            System.exit(1);

            return e.getErrorMessage();

        }
    }

    private static long calKb(Long val) {
        // Integer division rounds down, e.g. 1536 bytes gives 1 and anything under 1024 bytes
        // gives 0.
        return (val / 1024);
    }

    public static String ListAws(String API_AWS_Key  , String API_AWS_Secret_Key ,  String bucketName , String AWSRegion , @Nullable String prefix)
    {
       // A null prefix becomes empty, which matches every key in the bucket.
       if (prefix == null)
       {
           prefix = "";
       }
       AWSCredentials credentials = new BasicAWSCredentials(API_AWS_Key , API_AWS_Secret_Key);

       Regions region = Regions.fromName(AWSRegion);

       AmazonS3 s3 = AmazonS3ClientBuilder.standard()
               .withRegion(region)
               .withCredentials(new AWSStaticCredentialsProvider(credentials))
               .build();

       return  listBucketObjects(s3, bucketName,prefix);
    }

    public static byte[] GetAWSObject2(String API_AWS_Key  , String API_AWS_Secret_Key ,  String bucketName , String AWSRegion , String key_name  , @Nullable Boolean deleteAfterRead)
    {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(API_AWS_Key , API_AWS_Secret_Key);

        Regions region = Regions.fromName(AWSRegion);
        byte[] response;
        AmazonS3 s3 = AmazonS3ClientBuilder.standard()
                .withRegion(region)
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .build();

        try {
            S3Object o = s3.getObject(bucketName, key_name);
            S3ObjectInputStream s3is = o.getObjectContent();

            // Lettura del contenuto del bucket S3 per i metodi utilizzati per la connessione procedo alla lettura per singole parti,
            // Accumulate in un array di bytes ufficialmente usato per memorizzare i blocchi di dati letti dallo stream
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Content is copied in chunks of up to 1024 bytes until read reports no more
                    // data.
                    byte[] read_buf = new byte[1024];
                    int read_len = 0;
                    while ((read_len = s3is.read(read_buf)) > 0)
                    {
                        bos.write(read_buf, 0, read_len);
                    }

                    // Conversione dei dati letti in un array di byte
                    response =bos.toByteArray();

                    // Rilascio delle risorse allocate durante l'uso dello stream
                    s3is.close();
                    bos.close();

                    // A null flag returns the content without deleting; false falls through to the
                    // same result.
                    if (deleteAfterRead == null)
                    {
                        return  response;
                    }
                    if (deleteAfterRead)
                    {
                        // Deletion runs only after the whole object is held in memory, so the
                        // bytes are already available even if the delete fails.
                        try {
                               s3.deleteObject(bucketName, key_name);
                             }
                        catch (AmazonServiceException ignored) {
                            // Cancellazione fallita: restituisce il placeholder di un byte
                            return new byte[1];
                        }
                    }

            return response;

        } catch (FileNotFoundException ignored) {}
          catch (IOException e) { throw new UncheckedIOException(e); }

        // Reached when a FileNotFoundException is swallowed; it is the same one-byte array
        // returned when deletion fails.
        return new byte[1];
    }
}
