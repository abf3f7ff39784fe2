/*
 * Exercises the S3 bridge end to end: listing, reading with optional delete, the command-line
 * entry point and its failure exit. Each test creates its own bucket, seeds objects with the
 * test's client, then calls the bridge with the same credentials and region. Results are checked
 * either with that client or against captured output. Listings compare as strings of "key,size;"
 * entries.
 */
package MAIN;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AbstractAmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class VolanteAWSS3BridgeTest {
    static final String KEY = "local-key", SECRET = "local-secret", REGION = "eu-south-1";
    final AmazonS3 s3 = AmazonS3ClientBuilder.standard().withRegion(Regions.fromName(REGION))
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(KEY, SECRET))).build();

    String bucket(String name) {
        // The timestamp suffix gives each run a new bucket, so objects left by earlier runs cannot
        // change the listings.
        String bucket = name + "-" + System.currentTimeMillis();
        s3.createBucket(bucket);
        return bucket;
    }

    @Test
    void listsObjectsUnderPrefixOrWholeBucket() {
        String b = bucket("listing");
        // 2100 bytes lists as 2 and one byte as 0, so the size field is whole kilobytes rounded
        // down.
        s3.putObject(b, "a1", "x".repeat(2100));
        s3.putObject(b, "a2", "y");
        s3.putObject(b, "b1", "z");
        assertEquals("a1,2;a2,0;", VolanteAWSS3Bridge.ListAws(KEY, SECRET, b, REGION, "a"));
        // A null prefix lists the whole bucket.
        assertEquals("a1,2;a2,0;b1,0;", VolanteAWSS3Bridge.ListAws(KEY, SECRET, b, REGION, null));
        // Forcing one key per page splits the listing over three pages, so the same result shows
        // the bridge follows every page. AbstractAmazonS3 throws on all other calls, so
        // listBucketObjects may use only listObjectsV2.
        AmazonS3 onePerPage = new AbstractAmazonS3() {
            @Override
            public ListObjectsV2Result listObjectsV2(ListObjectsV2Request request) {
                return s3.listObjectsV2(request.withMaxKeys(1));
            }
        };
        assertEquals("a1,2;a2,0;b1,0;", VolanteAWSS3Bridge.listBucketObjects(onePerPage, b, ""));
    }

    @Test
    void readsBytesAndDeletesOnlyWhenAsked() {
        String b = bucket("reading"), text = "0123456789".repeat(300);
        s3.putObject(b, "k", text);
        // A null delete flag leaves the object in place; true removes it after the read.
        assertEquals(text, new String(VolanteAWSS3Bridge.GetAWSObject2(KEY, SECRET, b, REGION, "k", null)));
        assertTrue(s3.doesObjectExist(b, "k"));
        assertEquals(text, new String(VolanteAWSS3Bridge.GetAWSObject2(KEY, SECRET, b, REGION, "k", true)));
        assertFalse(s3.doesObjectExist(b, "k"));
    }

    @Test
    void mainListsReadsDeletesAndListsAgain() {
        String b = bucket("program");
        s3.putObject(b, "PSE/Control/Control0119072022.txt", "hello");
        s3.putObject(b, "PSE/Control/other.txt", "o");
        s3.putObject(b, "PSE/elsewhere.txt", "e");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, plus restoring stdout in finally, keeps the captured text complete and later
        // output out of the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            VolanteAWSS3Bridge.main(new String[] {KEY, SECRET, b, REGION});
        } finally {
            System.setOut(out);
        }
        String n = System.lineSeparator();
        // Expected output is the listing under PSE/Control/ without PSE/elsewhere.txt, then the
        // read object's content, then the listing again without the deleted object.
        assertEquals("PSE/Control/Control0119072022.txt,0;PSE/Control/other.txt,0;" + n + "hello" + n
                + "PSE/Control/other.txt,0;" + n, printed.toString());
    }

    @Test
    void missingBucketPrintsS3ErrorAndExitsWithOne() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // main runs in a child JVM because it exits with status 1 here, which would stop the test
        // runner. Merging stderr captures the error text whichever stream prints it.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), VolanteAWSS3Bridge.class.getName(),
                KEY, SECRET, "no-such-bucket", REGION).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String printed = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(printed.strip().endsWith("The specified bucket does not exist"), printed);
    }
}
