package jp.gartador.copro.common.method;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Build step: turns the project's plain settings into the encrypted assets the app reads
 * through CryptoHelper (data/data.dat, data/ctc.dat).
 * Arguments: pairs of plain input file and asset output file. In the text of every input,
 * "{base_url}" stands for API.base_url of the first input, so the server's address is written once.
 */
public class EncryptedAssetWriter {

    public static void main(String[] args) throws Exception {
        String baseUrl = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String text = new String(Files.readAllBytes(new File(args[i]).toPath()), StandardCharsets.UTF_8);
            if (baseUrl == null) {
                baseUrl = new JSONObject(text).getJSONObject("API").getString("base_url");
            }
            text = text.replace("{base_url}", baseUrl);
            File out = new File(args[i + 1]);
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), CryptoHelper.seal(text.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
