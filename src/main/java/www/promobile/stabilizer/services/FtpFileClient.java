package www.promobile.stabilizer.services;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Each public operation opens its own session through connect() and ends it with disconnect(), so
 * one FTPClient instance is reused across calls.
 */
public class FtpFileClient {

    // The system properties stabilizer.ftp.host and stabilizer.ftp.port point it at another server.
    private String host = System.getProperty("stabilizer.ftp.host", "203.0.113.10");
    private int port = Integer.getInteger("stabilizer.ftp.port", 21);
    private String user = "ftp_user";
    private String password = "FTP_PASSWORD_PLACEHOLDER";
    private FTPClient client = new FTPClient();

    /**
     * The control encoding is set before connecting. A bad reply after connect or login
     * disconnects before throwing, so a failure reaches callers only as IOException.
     */
    private void connect() throws IOException {
        client.setControlEncoding("UTF-8");
        client.connect(host, port);

        int reply = client.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            client.disconnect();
            throw new IOException("connect fail: " + reply);
        }

        client.login(user, password);
        reply = client.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            client.disconnect();
            throw new IOException("connect fail: " + reply);
        }

        // The listing parser is chosen from the first word of the SYST reply. For example, "UNIX
        // Type: L8" gives "UNIX".
        FTPClientConfig config = new FTPClientConfig(client.getSystemType()
                .split(" ")[0]);
        config.setServerLanguageCode("zh");
        client.configure(config);
        // Passive mode and binary transfer are set on every connect, after login, so each session
        // starts with them.
        client.enterLocalPassiveMode();
        client.setFileType(FTPClient.BINARY_FILE_TYPE);
    }

    /**
     * Returns the file's text with line breaks removed. Returns "" when the name is not in the
     * listing of remotePath; throws when connecting fails, or the server refuses the file or
     * reports its transfer as failed, so the caller's next try runs.
     */
    public String readFile(String remotePath, String remoteFileName)
            throws IOException {
        try {
            connect();
            Log.i("ftp_service", "ftp connect success.");
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e("ftp_service", "ftp connect faild.");
            throw e;
        }

        FTPFile[] files = client
                .listFiles(remotePath);

        if (files.length == 0) {
            Log.e("ftp_service", "file not exist,exit.");
            disconnect();
            return "";
        }

        FTPFile remoteFile = null;

        // If names repeat, the last match wins.
        for (FTPFile file : files) {
            if (file.getName().equals(remoteFileName)) {
                remoteFile = file;
                Log.i("ftp_service", "file:" + remoteFileName + " found.");
            }
        }
        if (remoteFile == null) {
            Log.e("ftp_service", "file not exist,exit.");
            disconnect();
            return "";
        }
        Log.i("ftp_service", "file exist.");

        long remoteSize = remoteFile.getSize();
        Log.i("ftp_service", "The file size on the server is " + remoteSize);

        // 开始读取文件
        Log.i("ftp_service", "begin read file.");
        StringBuilder data = new StringBuilder();

        client.setRestartOffset(0);
        // remotePath is joined to the name without a separator, so it must end with "/".
        InputStream is = client.retrieveFileStream(remotePath
                + remoteFile.getName());
        // The server refused the file, e.g. it may not be read.
        if (is == null) {
            disconnect();
            throw new IOException("read fail");
        }
        // 将输入流转化为String
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(
                is));

        String strLine;
        // readLine strips line terminators, so "a\nb" comes back as "ab". A broken transfer closes
        // the stream and the session before it is thrown on.
        try {
            while ((strLine = streamReader.readLine()) != null) {
                data.append(strLine);
            }
        } catch (IOException e) {
            is.close();
            client.disconnect();
            throw e;
        }
        is.close();
        // Reads the transfer's final reply; a transfer the server reports as failed is an error.
        if (!client.completePendingCommand()) {
            disconnect();
            throw new IOException("read fail");
        }
        Log.i("ftp_service", "read success.");
        disconnect();
        return data.toString();
    }

    public void disconnect() throws IOException {
        if (client != null) {
            client.logout();
            client.disconnect();
        }
    }

    /**
     * Returns false on a connect failure, a missing or refused file, or a transfer the server
     * reports as failed. Otherwise it returns true once the server confirms the transfer.
     */
    public boolean downloadFile(String remotePath, String localPath,
            String remoteFileName, ProgressListener listener)
            throws IOException {
        try {
            connect();
            listener.onProgress("ftp连接成功", 0, null);
            Log.i("ftp_service", "ftp connect success.");
        }
        catch (IOException e) {
            e.printStackTrace();
            listener.onProgress("ftp连接失败", 0, null);
            Log.e("ftp_service", "ftp connect faild.");
            return false;
        }

        FTPFile[] files = client
                .listFiles(remotePath);
        if (files.length == 0) {
            listener.onProgress("ftp上文件不存在", 0, null);
            Log.e("ftp_service", "file not exist,exit.");
            disconnect();
            return false;
        }

        FTPFile remoteFile = null;

        for (FTPFile file : files) {
            if (file.getName().equals(remoteFileName)) {
                remoteFile = file;
                Log.i("ftp_service", "file:" + remoteFileName + " found.");
            }
        }
        if (remoteFile == null) {
            listener.onProgress("ftp上文件不存在", 0, null);
            Log.e("ftp_service", "file not exist,exit.");
            disconnect();
            return false;
        }
        Log.i("ftp_service", "file exist.");

        // 初始化本地文件夹
        File localFilePath = new File(localPath);
        if (!localFilePath.exists()) {
            Log.i("ftp_service", "make local directory success.");
            localFilePath.mkdirs();
        }
        localPath = localPath + "/" + remoteFileName;
        long remoteSize = remoteFile.getSize();

        Log.i("ftp_service", "The file size on the server is " + remoteSize);

        // 本地文件已存在则删除后重建
        File localFile = new File(localPath);
        // Deleting and recreating leaves an empty file, so the append-mode stream below starts at
        // offset zero rather than after old content.
        if (localFile.exists()) {
            Log.i("ftp_service", "Local file exist, size =  "
                    + localFile.length() + ", delete it.");
            localFile.delete();
            localFile.createNewFile();
        }

        // 开始下载文件
        Log.i("ftp_service", "begin download file.");
        OutputStream out = new FileOutputStream(localFile, true);
        client.setRestartOffset(0);
        InputStream in = client.retrieveFileStream(remotePath
                + remoteFile.getName());
        // The server refused the file, e.g. it may not be read.
        if (in == null) {
            out.close();
            disconnect();
            return false;
        }

        byte[] bytes = new byte[1024];

        long process = 0;
        long currentSize = 0;
        long lastProcess = 0;
        int c;
        // A broken transfer closes both streams and the session before it is thrown on.
        try {
            while ((c = in.read(bytes)) != -1) {
                out.write(bytes, 0, c);
                currentSize += c;
                // 进度以千分比表示
                process = 1000 * currentSize / remoteSize;
                if (process > 1000)
                    process = 1000;
                // The listener is called only when the per-mille value changes, so it sees at most
                // about 1001 updates.
                if (lastProcess!=process) {
                    listener.onProgress("ftp文件正在下载", process, null);
                    lastProcess = process;
                }
            }
        } catch (IOException e) {
            out.close();
            in.close();
            client.disconnect();
            throw e;
        }
        out.flush();
        out.close();
        in.close();
        Log.i("ftp_service", "Download file success.");
        // Both streams are closed before completePendingCommand, which reads the transfer's final
        // reply.
        if (client.completePendingCommand()) {
            listener.onProgress("ftp文件下载成功", 1000, new File(localPath));
        } else {
            listener.onProgress("ftp文件下载失败", 1000, null);
            disconnect();
            return false;
        }
        disconnect();
        listener.onProgress("ftp文件下载成功", 1000, null);

        return true;
    }

    /**
     * process runs from 0 to 1000. file is non-null only on the call made after the server
     * confirms the transfer.
     */
    public interface ProgressListener {
        void onProgress(String message, long process, File file);
    }
}
