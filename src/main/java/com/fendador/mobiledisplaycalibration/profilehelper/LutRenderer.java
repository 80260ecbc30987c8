/*
 * Sets up a GLES 2.0 program that colour-corrects a source texture through a 1024×64 lookup
 * texture after adding dither noise. setupProgram uploads the DitherTable's lookup data to texture
 * unit 5 and its noise table to unit 6, builds the shaders through ShaderProgram and points the
 * two samplers at those units. It returns the program handle, or 0 if linking fails. The texture
 * ids, locations and program are static, so all instances share them, and each setup deletes the
 * previous textures. Every GL call needs a current context on the calling thread.
 */
package com.fendador.mobiledisplaycalibration.profilehelper;

import android.content.Context;
import android.util.Log;

import com.fendador.colortrue.profile.DitherTable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import static android.opengl.GLES20.*;

public class LutRenderer
{
    private static int[] lutTextureId = new int[]{-1};
    private static int[] noiseTextureId = new int[]{-1};

    private static int[] uniformLocations = new int[2];
    private static int[] attributeLocations = new int[2];

    private static ShaderProgram program;

    /**
     * Points key at the description value in the mapping store and stores the bytes under value;
     * it is synchronized on the class.
     */
    public static synchronized  void saveProfile(Context context, String key, String value, byte[] profile)
    {
        ProfileMappingStore profileMappingDB = new ProfileMappingStore(context);


        profileMappingDB.openDatabase();
        profileMappingDB.updateProfile(key,value);
        profileMappingDB.closeDatabase();

        ProfileDataStore profileDataDB = new ProfileDataStore(context);
        profileDataDB.openDatabase();
        profileDataDB.saveProfile(value, profile);
        profileDataDB.closeDatabase();



    }

    private int initializeProgram(DitherTable ditherTable)
    {
        // Frees the textures left by an earlier setup before new ids replace them in the static
        // arrays.
        if (LutRenderer.lutTextureId[0] != 0)
        {
            glDeleteTextures(1, IntBuffer.wrap(LutRenderer.lutTextureId));
        }

        if (LutRenderer.noiseTextureId[0] != 0)
        {
            glDeleteTextures(1, IntBuffer.wrap(LutRenderer.noiseTextureId));
        }

        // The shader reads this texture as 32 slices, each 32 texels wide, with 64 rows. Red picks
        // the slice (blueclamp) and the blend weight (bluescale), blue picks the texel within a
        // slice, green picks the row, and two neighbouring slices are mixed. Example with r=0.5,
        // b=1, g=0: r*31=15.5, so slice 15 and weight 0.5; s=(31+480+0.5)/1024=511.5/1024 and
        // 543.5/1024; t=0.5/64.
        LutRenderer.lutTextureId[0] = this.createLutTexture(ditherTable.getData());
        // Noise is added per channel as 10*min(min(c,1-c),0.1)*(n-0.5)*2.5/255. For c between 0.1
        // and 0.9 this is at most ±1.25/255, and it fades to zero at 0 and 1; for example, c=0.05
        // gives at most ±0.625/255. Noise is sampled at window coordinates, with x scaled by 0.8
        // and wrapped every 256 units.
        LutRenderer.noiseTextureId[0] = this.createNoiseTexture(ditherTable.getTable());

        // The vertex stage passes position and texCoord through, and the fragment stage maps
        // textureCoord through the lutTransform matrix before it samples sourceTexture.
        program = new ShaderProgram(
        "attribute vec4 position;\n" +
        "attribute vec2 texCoord;\n" +
        "varying vec2 textureCoord;\n" +
        "void main()\n" +
        "{\n" +
        "gl_Position = position;\n" +
        "textureCoord = texCoord;\n" +
        "}\n",

        "precision mediump float;\n" +
        "uniform sampler2D SamplerLUT;\n" +
        "uniform sampler2D SamplerNOISE;\n" +
        "uniform lowp sampler2D sourceTexture;\n" +
        "uniform mat3 lutTransform;\n" +
        "highp vec2 lutcoord;\n" +
        "highp float blueclamp;\n" +
        "highp float bluescale;\n" +
        "highp float redcoord;\n" +
        "highp vec2 lutcoord2;\n" +
        "lowp float lutcoordAdditiveVal = 32.0/1024.0;\n" +
        "varying vec2 textureCoord;\n" +
        "void main()\n" +
        "{\n" +
        "   vec2 translatedCoords = (lutTransform * vec3(textureCoord, 1.0)).xy;\n" +
        "\tgl_FragColor = texture2D(sourceTexture, translatedCoords);\n" +
        "\t//highp float temp = pow(gl_FragCoord.x/(1500.0/0.5),1.0);\n" +
        "\t//highp float temp = min(min(gl_FragColor.r,gl_FragColor.g),gl_FragColor.b);\n" +
        "\t//gl_FragColor = vec4(temp,temp,temp,1.0);\n" +
        "\thighp vec2 coordXYscaled = gl_FragCoord.xy;\n" +
        "\tcoordXYscaled.x = coordXYscaled.x*0.8;\n" +
        "\thighp vec4 noise  = texture2D(SamplerNOISE,mod(coordXYscaled,256.0)/256.0);\n" +
        "\t//gl_FragColor = gl_FragColor*(1.0 + (5.0/255.0)) - (2.5/255.0) + (noise - 0.5)*5.0/255.0; // for retina\n" +
        "\tgl_FragColor = gl_FragColor + 10.0 * min(min(gl_FragColor,1.0-gl_FragColor),0.1)*(noise - 0.5)*2.5/255.0;  // for non-retina\n" +
        "\t//if (textureCoord.s > 0.50) {    \n" +
        "\t\tblueclamp = clamp(floor(gl_FragColor.r*31.0),0.0,30.0); //costs around 1-2 FPS\n" +
        "\t\tbluescale = clamp(gl_FragColor.r*31.0,0.0,31.0)-blueclamp; //costs around 1 FPS\n" +
        "\t\tredcoord = clamp(gl_FragColor.b*31.0,0.0,31.0); //costs around 1 FPS\n" +
        "\t\tlutcoord.t = (gl_FragColor.g*63.0 + 0.5)/64.0; //costs around 1 FPS\n" +
        "\t\tlutcoord.s = (redcoord+32.0*blueclamp + 0.5)/1024.0; //costs around 1 FPS\n" +
        "\t\tlutcoord2  = lutcoord;\n" +
        "\t\tlutcoord2.s += lutcoordAdditiveVal;\n" +
        "\t\tgl_FragColor = mix(texture2D(SamplerLUT, lutcoord.st, 0.0),texture2D(SamplerLUT, lutcoord2.st, 0.0),bluescale);\n" +
        "   //}\t \n" +
        "}\n");



        if (program == null)
        {
            Log.w("diamond:", "Context or shader has returned a null value from setProfilePaths().");
        }

        // Bind order fixes the locations: ShaderProgram gives each name its list index, so
        // position is 0 and texCoord is 1. Binding must come before link to take effect.
        program.bindAttribute("position");
        program.bindAttribute("texCoord");


        if (!program.link())
        {
            Log.w("diamond:", "Link of ColorManagedGLProgram failed");
            program = null;
            // Returning 0 signals failure, since GL never names a valid program 0.
            return 0;
        }

        program.use();

        LutRenderer.attributeLocations[0] = program.getAttributeLocation("position");
        LutRenderer.attributeLocations[1] = program.getAttributeLocation("texCoord");

        LutRenderer.uniformLocations[0] = program.getUniformLocation("SamplerLUT");
        LutRenderer.uniformLocations[1] = program.getUniformLocation("SamplerNOISE");

        // Bind the texture to be used in the sampler
        glActiveTexture(GL_TEXTURE5);

        // Sampler values are texture unit numbers and must match the GL_TEXTURE5 and GL_TEXTURE6
        // used when the textures were created; otherwise the shader samples the wrong texture.
        glUniform1i(LutRenderer.uniformLocations[0], 5);

        // Bind the texture to be used in the sampler
        glActiveTexture(GL_TEXTURE6);

        glUniform1i(LutRenderer.uniformLocations[1], 6);


        return program.programHandle;
    }

    public int setupProgram(DitherTable ditherTable)
    {
        return this.initializeProgram(ditherTable);
    }



    /**
     * Expects lut to hold 1024×64 RGBA bytes, which is 262144 bytes. An unpack alignment of 1
     * keeps the rows unpadded. The texture is left bound on unit 5.
     */
    public int createLutTexture(byte[] lut)
    {

        int[] colorLookupTableId = new int[]{-1};        /* Create our Texture */

        glActiveTexture(GL_TEXTURE5);
        glGenTextures(1, IntBuffer.wrap(colorLookupTableId));

        /* Bind Texture */
        glBindTexture(GL_TEXTURE_2D, colorLookupTableId[0]);

        /* Set Texture Filter Parameters */
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);

        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);

        ByteBuffer luttextureBuffer = ByteBuffer.wrap(lut);
        luttextureBuffer.order(ByteOrder.BIG_ENDIAN);
        luttextureBuffer.rewind();

        /* Specify a 2D Texture Image + */

        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 1024, 64, 0, GL_RGBA, GL_UNSIGNED_BYTE, luttextureBuffer);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

        glActiveTexture(GL_TEXTURE5);
        glBindTexture(GL_TEXTURE_2D, colorLookupTableId[0]);


        return colorLookupTableId[0];
    }

    /**
     * Works like createLutTexture but on unit 6, sized by DitherTable.NOISE_WIDTH and
     * NOISE_HEIGHT. Linear filtering on both axes means no mipmaps are needed.
     */
    public int createNoiseTexture(byte[] noise)
    {
        int[] noiseTextureId = new int[]{-1};

        glActiveTexture(GL_TEXTURE6);
        glGenTextures(1, IntBuffer.wrap(noiseTextureId));

        /* Bind Texture */
        glBindTexture(GL_TEXTURE_2D, noiseTextureId[0]);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);

        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);

        ByteBuffer noisetextureBuffer = ByteBuffer.wrap(noise);
        noisetextureBuffer.order(ByteOrder.BIG_ENDIAN);
        noisetextureBuffer.rewind();

        /* Specify a 2D Texture Image + */

        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, DitherTable.NOISE_WIDTH, DitherTable.NOISE_HEIGHT, 0, GL_RGBA, GL_UNSIGNED_BYTE, noisetextureBuffer);

        glActiveTexture(GL_TEXTURE6);
        glBindTexture(GL_TEXTURE_2D, noiseTextureId[0]);


        return noiseTextureId[0];
    }


}
