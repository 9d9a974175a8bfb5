/*
 * Bundles a set of files into one output file, staging the data in two records of the save store.
 * For each file a header with name length, masked name and four-byte size goes to record 1 and the
 * raw bytes go to record 2. Afterwards record 2 is masked as one block and appended to record 1,
 * the result is written to e:/pack/pack and both records are deleted.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class pack{

     data store;
     function fileOps;
      /**
       * Cycled over the data by index, so its length of 13 sets the masking period.
       */
      private byte[] key =
       {
       (byte)'K',
            (byte)'E',
            (byte)'Y',
            (byte)'_',
            (byte)'P',
            (byte)'L',
            (byte)'A',
          (byte)'C',
            (byte)'E',
            (byte)'H',
            (byte)'O',
            (byte)'L',
            (byte)'D'
       };
     public pack()
     {
          store=new data();
          fileOps=new function();
     }

  
    void packFiles( String[] fileUrl,String  root ) {
   
        StringBuffer header=new StringBuffer();
        int count=fileUrl.length;
        String relURL;
       // Record 1 is reset to the file count as its first char, so the output starts with it and
       // the headers follow.
       store.save("save", 1, String.valueOf((char)count).getBytes());

       try
        {
            for (int x=0;x<fileUrl.length;x++)
            {
                header=new StringBuffer();
                // ghi ten
                relURL = fileUrl[x].substring(root.length());
                byte[] name=relURL.getBytes();
                // The name length is one char: the count of the name's bytes.
                header.append((char)(name.length));
                xorKey(name);

               header.append(new String(name, "ISO-8859-1"));
                // ghi noi dung (4 byte length + data)
                FileConnection fconn = (FileConnection)Connector.open(fileUrl[x]);
                InputStream is = fconn.openInputStream();
                byte[] content;
                long size= fconn.fileSize();
                // The size is kept in four chars, high byte first.
                header.append((char) ((size >> 24) & 0xFF));
                header.append((char) ((size >> 16) & 0xFF));
                header.append((char) ((size >> 8) & 0xFF));
                header.append((char)(size & 0xFF));
                content= new byte[(int) size];
                new DataInputStream(is).readFully(content);
              // ISO-8859-1 maps each char from 0 to 255 to one byte, so the length and size chars
              // stay single bytes.
              append(1,header.toString().getBytes("ISO-8859-1"));
               append(2,content);
                   if (is != null) {
                    is.close();
                     }
            if (fconn != null) {
                fconn.close();
                    }
            }
             // The contents in record 2 are XORed as one block, starting from key position 0
             // again.
             byte[] contents=store.load("save",2);
             xorKey(contents);

            append(1,contents);
            FileConnection fconn = (FileConnection)Connector.open("file:///e:/pack");
                     if (!fconn.exists()) {
                     fconn.mkdir();
                     }
                     fconn.close();

            fileOps.writefile("file:///e:/pack/pack", store.load("save", 1));
            
            // Deletes records 1 and 2.
            for  (int y=1;y<3;y++)
            {
                store.del("save", y);
            }
        }
       catch (Exception e){}
     
    }
      /**
       * XOR with the cycled key is its own inverse, so a second call over the same bytes restores
       * them; each call starts again at key position 0.
       */
      void xorKey(byte[] name) {
        int len = name.length;
        for (int i = 0; i < len; i++) {
            name[i] = (byte)(name[i] ^ key[i % key.length]);
        }
    }
      
      /**
       * Adds a after the bytes already in record n and saves the result; if that load or save
       * throws, record n is saved as a alone.
       */
      void append (int n,byte[] a)
      {
          try{
          byte tmp[]=store.load("save",n);
         byte []b=new byte[tmp.length+a.length];
         System.arraycopy(tmp, 0, b, 0, tmp.length);
              System.arraycopy(a, 0, b, tmp.length, a.length);
              store.save("save",n, b);
          }
          catch(Exception e) 
          {
             store.save("save",n, a);       
          }
                   
      } 
      

    
    
}
