/*
 * Groups the lookup lists loaded in one response: cost centres, drivers, branches and suppliers,
 * each as SimpleLookup entries. The lists start empty, so a key missing from the JSON leaves an
 * empty list instead of null.
 */
package br.com.solrivex.appfrota.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LookupBundle {
    @SerializedName(value = "centrosCusto", alternate = {"CentrosCusto"})
    public List<SimpleLookup> centrosCusto = new ArrayList<>();

    @SerializedName(value = "motoristas", alternate = {"Motoristas"})
    public List<SimpleLookup> motoristas = new ArrayList<>();

    @SerializedName(value = "filiais", alternate = {"Filiais"})
    public List<SimpleLookup> filiais = new ArrayList<>();

    @SerializedName(value = "fornecedores", alternate = {"Fornecedores"})
    public List<SimpleLookup> fornecedores = new ArrayList<>();
}
