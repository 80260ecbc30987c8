/*
 * Wraps one GLES 2.0 program. The constructor creates it, compiles a vertex and a fragment shader,
 * logs any failed compile and attaches both; the caller then binds attributes, links and uses the
 * program. Attribute locations are the positions of names in attributeNames, so the order of
 * bindAttribute calls decides them, and getAttributeLocation reads them back without asking GL.
 * After a successful link the shader objects are detached and deleted, leaving only programHandle
 * in use.
 */
package com.fendador.mobiledisplaycalibration.profilehelper;

import android.util.Log;

import java.nio.IntBuffer;
import java.util.ArrayList;

import static android.opengl.GLES20.*;

class ShaderProgram
{
    int programHandle;

    int vertexShaderHandle;
    int fragmentShaderHandle;

    ArrayList<String> attributeNames;


    protected ShaderProgram(String vertexShaderText, String fragmentShaderText)
        {
            this.attributeNames = new ArrayList<>();
            this.programHandle = glCreateProgram();


            if (!this.compileVertexShader(GL_VERTEX_SHADER, vertexShaderText))
            {
                Log.e("diamond opengl", "Couldn't compile vertex shader string.");
            }

            if (!this.compileFragmentShader(GL_FRAGMENT_SHADER, fragmentShaderText))
            {
                Log.e("diamond opengl", "Couldn't compile fragment shader string.");
            }

            glAttachShader(this.programHandle, this.vertexShaderHandle);
            glAttachShader(this.programHandle, this.fragmentShaderHandle);

        }

        /**
         * A repeated name is ignored, so the first binding wins; new locations take effect only at
         * the next link.
         */
        protected void bindAttribute(String name)
        {
            if (!this.attributeNames.contains(name))
            {
                this.attributeNames.add(name);
                glBindAttribLocation(this.programHandle, this.attributeNames.indexOf(name), name);
            }
        }

        /**
         * The program is validated after linking, but only the link status decides the result. On
         * failure the shaders stay attached and nothing is deleted.
         */
        protected boolean link()
        {
            IntBuffer testBuffer = IntBuffer.allocate(1);

            glLinkProgram(this.programHandle);
            glValidateProgram(this.programHandle);

            glGetProgramiv(this.programHandle, GL_LINK_STATUS, testBuffer);
            if (testBuffer.get() == 0)
            {
                return false;
            }

            glDetachShader(this.programHandle, this.vertexShaderHandle);
            glDeleteShader(this.vertexShaderHandle);


            glDetachShader(this.programHandle, this.fragmentShaderHandle);
            glDeleteShader(this.fragmentShaderHandle);

            return true;

        }

        /**
         * On a failed compile the shader is deleted and its handle set to 0. The stage comes from
         * shaderType, so callers pass GL_VERTEX_SHADER.
         */
        protected boolean compileVertexShader(int shaderType, String shaderText)
        {
            IntBuffer testBuffer = IntBuffer.allocate(1);



            this.vertexShaderHandle = glCreateShader(shaderType);

            glShaderSource(this.vertexShaderHandle, shaderText);

            glCompileShader(this.vertexShaderHandle);

            // Get the compilation status.
            glGetShaderiv(this.vertexShaderHandle, GL_COMPILE_STATUS, testBuffer);

            // If the compilation failed, delete the shader.
            if (testBuffer.get(0) == 0)
            {
                glDeleteShader(this.vertexShaderHandle);
                this.vertexShaderHandle = 0;

                return false;
            }

            return true;

        }

        /**
         * Returns -1 for a name that was never bound, as indexOf does.
         */
        protected int getAttributeLocation(String attributeName)
        {
            return this.attributeNames.indexOf(attributeName);
        }

        /**
         * Queries GL, so the result is only meaningful after a successful link; it is -1 if the
         * uniform is absent or was removed by the compiler.
         */
        protected int getUniformLocation(String uniform)
        {
            return glGetUniformLocation(this.programHandle, uniform);
        }



        protected void use()
        {
            glUseProgram(this.programHandle);

        }

    /**
     * Works like compileVertexShader, but for the fragment handle.
     */
    protected boolean compileFragmentShader(int shaderType, String shaderText)
    {
        IntBuffer testBuffer = IntBuffer.allocate(1);

        this.fragmentShaderHandle = glCreateShader(shaderType);

        glShaderSource(this.fragmentShaderHandle, shaderText);

        glCompileShader(this.fragmentShaderHandle);

        // Get the compilation status.
        glGetShaderiv(this.fragmentShaderHandle, GL_COMPILE_STATUS, testBuffer);

        // If the compilation failed, delete the shader.
        if (testBuffer.get(0) == 0)
        {
            glDeleteShader(this.fragmentShaderHandle);
            this.fragmentShaderHandle = 0;

            return false;
        }

        return true;

    }

}
