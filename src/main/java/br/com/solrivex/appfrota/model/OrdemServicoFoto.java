/*
 * Maps a photo attached to a service order as listed by the server. The nested Upload type carries
 * a new photo as a file name plus base64 content.
 */
package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

public class OrdemServicoFoto {
    public static class Upload {
        public String nomeArquivo;
        public String conteudoBase64;
    }

    @SerializedName(value = "nomeArquivo", alternate = {"NomeArquivo"})
    public String nomeArquivo;

    @SerializedName(value = "dataCadastro", alternate = {"DataCadastro"})
    public String dataCadastro;

    /**
     * Primitive long, so a missing size reads as 0.
     */
    @SerializedName(value = "tamanhoBytes", alternate = {"TamanhoBytes"})
    public long tamanhoBytes;
}
