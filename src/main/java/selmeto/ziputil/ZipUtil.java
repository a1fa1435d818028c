package selmeto.ziputil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * This is a simple Zip Utility class.  Via this class, files from an existing
 * Zip file can be obtained, altered and replaced in a new Zip file.
 */
public final class ZipUtil
{
    /**
     * The size of each entry, keyed by entry name.
     */
    private Hashtable<String, Integer> htSizes =
        new Hashtable <String, Integer> ();
    /**
     * The contents of each entry, keyed by entry name.
     */
    private Hashtable<String, byte[]> htZipContents =
        new Hashtable <String, byte[]> ();
    /**
     * The single instance of the ZipUtil.
     */
    private static ZipUtil instance = null;
    /**
     * Indicator for debug information.
     */
    public boolean debugOn = false;
    /**
     * The name of the zip file to parse.
     */
    private String zipFileName = "";

    /**
     * The accessor to the ZipUtil.
     * @return ZipUtil
     */
    public static ZipUtil getZipUtility(){
        return instance;
    }
    
    /**
     * Creates a new ZipUtility object.
     * 
     * @param zipFile the zip file that needs to be modified
     */
    public ZipUtil(String zipFile){
        zipFileName = zipFile;
        readZipFile();
        // Set only after reading succeeds, so getZipUtility returns null until the first
        // construction. Each later construction replaces it.
        instance = this;
    }

    /**
     * Retuns the entry with the given name
     * @param nameOfFile the entry name
     * @return byte[] the entry contents
     */
    public byte[] getEntry(String nameOfFile){
        return htZipContents.get(nameOfFile);
    }

    /**
     * Add a new entry to this zip file
     * @param name the entry name
     * @param data the entry data
     */
    public void putEntry(String name, byte [] data){
        // data must not be null, since its length is read before anything is stored.
        htSizes.put(name, data.length);
        htZipContents.put(name, data);
    }

    /**
     * Remove an entry from this zip file
     * @param name the entry name
     */
    public void removeEntry(String name){
        htSizes.remove(name);
        htZipContents.remove(name);
    }

    /**
     * This method creates a Zip file based on the altered contents of the
     * original Zip file.
     * @param zipFileName the name of the file to be created
     */
    public void createZipFile(String zipFileName){
        try{
            // An existing file with this name is overwritten.
            FileOutputStream fos= new FileOutputStream(zipFileName);
            JarOutputStream jos= new JarOutputStream(fos);

            //Use a loop to write each entry to the ZIP file.
            Enumeration<String> e = htSizes.keys();
            // Iterates the size table, not the contents table, so directory entries, which have a
            // size but no contents, are still written. Output order follows the Hashtable, not the
            // source zip.
            while(e.hasMoreElements()){
                String key = e.nextElement();
                byte[] tempContent = htZipContents.get(key);
                // For file entries this matches the content length, because putEntry and
                // readZipFile always store both together.
                int size = htSizes.get(key);
                jos.putNextEntry(new JarEntry(key));
                //Directory entries have a size but no contents.
                if (tempContent != null)
                    jos.write(tempContent,0,size);
                jos.closeEntry();
            }
            jos.close();
            fos.close();
        }catch(Exception e){
            e.printStackTrace();
            // A file that could not be written in full ends the run as a failure.
            System.exit(-1);
        }

    }

    /**
     * Reads the content of a Zip file and places the entry contents in a
     * Hashtable called htZipContents.
     *
     * <p><b>PostCondition.</b><p>
     * There is an entry for each non-directory file in the zip file
     */
    private void readZipFile(){

        //First, get the size of each entry, including directory entries,
        //as recorded in the zip file directory.
        //======================================================
        try{
            ZipFile zf = new ZipFile(zipFileName);
            Enumeration<? extends ZipEntry> e = zf.entries();
            while(e.hasMoreElements()){
                ZipEntry ze = e.nextElement();
                // getSize() gives -1 when the size is unknown, and the int cast truncates sizes
                // above Integer.MAX_VALUE. Directory entries keep this value.
                htSizes.put(ze.getName(),(int)ze.getSize());
            }
            zf.close();
        }catch(Exception e){
            System.err.println("Read error! The Zip Utility can't read "+
                               zipFileName+"!\n");
            // A zip that cannot be opened ends the whole JVM, not just this object.
            System.exit(-1);
        }

        //This bit opens the ZipInputStream and reads each file and
        //places it into the appropriate buffer.
        //======================================================
        try{

            FileInputStream fis = new FileInputStream(zipFileName);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ZipInputStream zis = new ZipInputStream(bis);
            byte[] src;
            ZipEntry ze=null;

            // If a name occurs twice in the stream, the later entry's bytes win.
            while((ze = zis.getNextEntry()) != null){

                //If the entry is a directory, skip it....
                if(ze.isDirectory())
                    continue;
                //Read out the uncompressed file into src; the buffer
                //grows with the data actually present in the stream.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int rd;
                // -1 marks the end of the current entry, not of the whole stream.
                while((rd = zis.read(buf, 0, buf.length)) != -1){
                    bos.write(buf, 0, rd);
                }
                src = bos.toByteArray();
                // Replaces the directory-recorded size with the byte count actually read, so
                // createZipFile writes exactly the whole buffer even when the recorded size was -1
                // or wrong.
                htSizes.put(ze.getName(), src.length);
                htZipContents.put(ze.getName(),src);

            }
            zis.close();

        }catch(NullPointerException npe){
            npe.printStackTrace();
        }catch(FileNotFoundException fnfe){
            fnfe.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
            // As in the first pass: a package whose entries cannot be read in full ends the run.
            System.err.println("Read error! The Zip Utility can't read "+
                               zipFileName+"!\n");
            System.exit(-1);
        }
    }
}
